package com.callelia.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Per-mod descriptor the client sends to the server during the mod-list sync.
 *
 * <p>The client may also include the SHA-256 of the mod's jar. A null hash
 * means "no verification possible".
 */
public record ClientModInfo(String modId, String version, String hash) {

    /** Convenience constructor for legacy (hashless) callers. */
    public ClientModInfo(String modId, String version) {
        // The hash stays null, which encode writes as an empty string.
        this(modId, version, null);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(modId, 256);
        buf.m_130072_(version, 256);
        // A null hash and an empty hash look the same on the wire, and decode turns both back into
        // null. The length limits here must match decode's.
        buf.m_130072_(hash == null ? "" : hash, 128);
    }

    public static ClientModInfo decode(FriendlyByteBuf buf) {
        String id = buf.m_130136_(256);
        String ver = buf.m_130136_(256);
        String h = buf.m_130136_(128);
        return new ClientModInfo(id, ver, h.isEmpty() ? null : h);
    }
}

package com.callelia.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Summary of a shader pack loaded on the client. Sent as part of
 * {@link LoginResponsePacket} and {@link ShaderStateUpdatePacket}.
 *
 * <p>Negative sizes are written as 0.
 */
public record ShaderPackInfo(String name, String sha256, long sizeBytes) {

    /** Convenience constructor for legacy (sizeless) callers. */
    public ShaderPackInfo(String name, String sha256) {
        // A size of 0 here looks the same on the wire as a real 0 or a negative size written as 0.
        this(name, sha256, 0L);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(name, 256);
        buf.m_130072_(sha256 == null ? "" : sha256, 128);
        buf.m_130103_(sizeBytes < 0 ? 0 : sizeBytes);
    }

    public static ShaderPackInfo decode(FriendlyByteBuf buf) {
        String n = buf.m_130136_(256);
        String h = buf.m_130136_(128);
        long size = buf.m_130258_();
        // An empty hash decodes as null, mirroring encode's null-to-empty write.
        return new ShaderPackInfo(n, h.isEmpty() ? null : h, size);
    }
}

/*
 * Carries a player's current shader state to the server during play: the pack list, the active
 * pack name and whether shaders are on. The constructor normalises its inputs, encode writes the
 * count, the packs, the active name and the flag in that order, and decode reads them back the
 * same way. The handler hands the decoded message and the sending player to LiveShaderEnforcer on
 * the main server thread.
 */
package com.callelia.network;

import com.callelia.server.LiveShaderEnforcer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S packet sent when the client's shader state changes in-game —
 * toggling shaders on/off, swapping active pack, pack list changes.
 * Drives live-session policy enforcement via
 * {@link com.callelia.server.LiveShaderEnforcer} without forcing a reconnect.
 *
 * <p>Uses the same {@link ShaderPackInfo} wire format as
 * {@link LoginResponsePacket}.
 */
public class ShaderStateUpdatePacket {

    private final List<ShaderPackInfo> packs;
    private final String activePack;
    private final boolean shadersEnabled;

    public ShaderStateUpdatePacket(List<ShaderPackInfo> packs, String activePack, boolean shadersEnabled) {
        // A null list becomes an empty list and a null name becomes "", so encode never meets null
        // fields. List.copyOf rejects null elements.
        this.packs = packs == null ? List.of() : List.copyOf(packs);
        this.activePack = activePack == null ? "" : activePack;
        this.shadersEnabled = shadersEnabled;
    }

    /**
     * The field order here must match decode exactly, because the wire format has no tags.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(packs.size());
        for (ShaderPackInfo p : packs) {
            p.encode(buf);
        }
        buf.m_130072_(activePack, 256);
        buf.writeBoolean(shadersEnabled);
    }

    public static ShaderStateUpdatePacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // The capacity is clamped by the bytes left in the buffer, so a forged count of 1,000,000
        // with 30 readable bytes allocates 30 slots, and a negative count gives 0.
        List<ShaderPackInfo> packs = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes())));
        for (int i = 0; i < n; i++) {
            packs.add(ShaderPackInfo.decode(buf));
        }
        // A buffer that ends after the pack list still decodes, with the name as "" and the flag
        // as false. The && skips readBoolean when no bytes remain.
        String active = buf.isReadable() ? buf.m_130136_(256) : "";
        boolean enabled = buf.isReadable() && buf.readBoolean();
        return new ShaderStateUpdatePacket(packs, active, enabled);
    }

    public List<ShaderPackInfo> getPacks() {
        return Collections.unmodifiableList(packs);
    }

    public String getActivePack() {
        return activePack;
    }

    public boolean isShadersEnabled() {
        return shadersEnabled;
    }

    public static void handle(ShaderStateUpdatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        // The enforcer runs on the main thread with the sender looked up inside the queued task.
        ctx.enqueueWork(() -> LiveShaderEnforcer.onUpdate(ctx.getSender(), msg));
    }
}

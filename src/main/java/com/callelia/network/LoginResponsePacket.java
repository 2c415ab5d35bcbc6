package com.callelia.network;

import com.callelia.server.LoginValidator;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.HandshakeHandler;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * C→S login-phase reply carrying the client's loaded mods and shader packs.
 * Sent in response to a {@link LoginRequestPacket}.
 *
 * <p>The payload contains:
 * <ul>
 *   <li>full mod list ({@link ClientModInfo}, same wire format as the
 *       post-login {@link ClientModListPacket})</li>
 *   <li>loader id</li>
 *   <li>list of shader packs the client has loaded, each with SHA-256
 *       and size</li>
 *   <li>which shader pack is active</li>
 *   <li>boolean flag for whether shader rendering is enabled</li>
 * </ul>
 */
public class LoginResponsePacket implements IntSupplier {

    private static final Logger LOGGER = LogUtils.getLogger();

    private int loginIndex;
    private final List<ClientModInfo> mods;
    private final String loader;
    private final List<ShaderPackInfo> shaderPacks;
    private final String activeShaderPack;
    private final boolean shadersEnabled;

    public LoginResponsePacket(List<ClientModInfo> mods, String loader,
                               List<ShaderPackInfo> shaderPacks,
                               String activeShaderPack, boolean shadersEnabled) {
        this.mods = mods;
        // Null strings become empty and a null pack list becomes empty, so encode never writes
        // null for these. mods is stored as given.
        this.loader = loader == null ? "" : loader;
        // List.copyOf gives an immutable snapshot and rejects null elements.
        this.shaderPacks = shaderPacks == null ? List.of() : List.copyOf(shaderPacks);
        this.activeShaderPack = activeShaderPack == null ? "" : activeShaderPack;
        this.shadersEnabled = shadersEnabled;
    }

    public void encode(FriendlyByteBuf buf) {
        // Field order is the wire contract. Decode reads in this same order and only trailing
        // fields may be absent, so new fields go at the end.
        buf.m_130130_(mods.size());
        for (ClientModInfo m : mods) {
            m.encode(buf);
        }
        buf.m_130072_(loader, 128);
        buf.m_130130_(shaderPacks.size());
        for (ShaderPackInfo s : shaderPacks) {
            s.encode(buf);
        }
        buf.m_130072_(activeShaderPack, 256);
        buf.writeBoolean(shadersEnabled);
    }

    public static LoginResponsePacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // Same capacity cap as ClientModListPacket: bounded by the readable bytes and never below
        // 0.
        List<ClientModInfo> mods = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes())));
        for (int i = 0; i < n; i++) {
            mods.add(ClientModInfo.decode(buf));
        }
        // Trailing loader string — may be missing from older clients
        String loader = buf.isReadable() ? buf.m_130136_(128) : "";

        // Trailing shader fields — may be missing if client is older
        int sn = buf.isReadable() ? buf.m_130242_() : 0;
        // sn is 0 when the buffer is already exhausted, so a client that stops after the loader
        // yields an empty pack list.
        List<ShaderPackInfo> shaders = new ArrayList<>(Math.max(0, Math.min(sn, buf.readableBytes())));
        for (int i = 0; i < sn; i++) {
            shaders.add(ShaderPackInfo.decode(buf));
        }
        String activeShader = buf.isReadable() ? buf.m_130136_(256) : "";
        // The flag is read only if a byte remains. Otherwise it is false.
        boolean shadersEnabled = buf.isReadable() && buf.readBoolean();
        return new LoginResponsePacket(mods, loader, shaders, activeShader, shadersEnabled);
    }

    public List<ClientModInfo> getMods() {
        return Collections.unmodifiableList(mods);
    }

    /** Client's detected loader id. May be empty (older client or unknown). */
    public String getLoader() {
        return loader;
    }

    public List<ShaderPackInfo> getShaderPacks() {
        return shaderPacks;
    }

    public String getActiveShaderPack() {
        return activeShaderPack;
    }

    public boolean isShadersEnabled() {
        return shadersEnabled;
    }

    @Override
    public int getAsInt() {
        return loginIndex;
    }

    public void setLoginIndex(int idx) {
        this.loginIndex = idx;
    }

    public static void handle(HandshakeHandler hh, LoginResponsePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        LOGGER.debug("Mod Verifier: server received LoginResponsePacket (index {}, {} mods, {} shader packs, active={}, shadersEnabled={}, loader={})",
                msg.loginIndex, msg.mods.size(), msg.shaderPacks.size(),
                msg.activeShaderPack, msg.shadersEnabled, msg.loader);
        NetworkEvent.Context ctx = ctxSupplier.get();
        // There is no enqueueWork here. Validation runs on the network thread during the login
        // phase, using the connection's manager.
        ctx.setPacketHandled(true);
        LoginValidator.validateAndStore(ctx.getNetworkManager(), msg.getMods(),
                msg.getLoader(), msg.getShaderPacks(),
                msg.getActiveShaderPack(), msg.isShadersEnabled());
    }
}

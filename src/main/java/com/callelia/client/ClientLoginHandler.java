/*
 * Answers the server's login-time query with this client's state: each loaded mod as id, version
 * string and jar hash, a Forge loader label, the scanned shader packs and the Iris/Oculus active
 * pack and enabled flag. The request's index is copied onto the reply, which is sent back through
 * the same network context.
 */
package com.callelia.client;

import com.callelia.network.ClientModInfo;
import com.callelia.network.LoginRequestPacket;
import com.callelia.network.LoginResponsePacket;
import com.callelia.network.CalleLiaNetwork;
import com.callelia.network.ShaderPackInfo;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.versions.forge.ForgeVersion;

import org.slf4j.Logger;

/**
 * Responds to the server's {@link LoginRequestPacket} query with this client's
 * mod inventory + shader-pack snapshot.
 */
public final class ClientLoginHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ClientLoginHandler() {}

    public static void respond(LoginRequestPacket request, NetworkEvent.Context ctx) {
        // JarHasher.forMod returns null for system mods and on any hashing failure, so a
        // ClientModInfo hash can be null.
        List<ClientModInfo> mods = ModList.get().getMods().stream()
                .map(info -> new ClientModInfo(
                        info.getModId(),
                        info.getVersion().toString(),
                        JarHasher.forMod(info)))
                .collect(Collectors.toList());

        String loader = describeLoader();
        List<ShaderPackInfo> shaderPacks = ShaderPackScanner.scan();
        IrisBridge.Snapshot shaders = IrisBridge.read();
        // A null active pack is sent as an empty string, e.g. when neither Iris nor Oculus is
        // loaded, the config file is missing, or no pack is set.
        String activePack = shaders.activePack() == null ? "" : shaders.activePack();

        LoginResponsePacket reply = new LoginResponsePacket(
                mods, loader, shaderPacks, activePack, shaders.enabled());
        reply.setLoginIndex(request.getAsInt());

        LOGGER.debug("Mod Verifier: replying to LoginRequestPacket (index {}) with {} mods, {} shader packs (active={}, enabled={}, loader={})",
                request.getAsInt(), mods.size(), shaderPacks.size(),
                activePack, shaders.enabled(), loader);

        CalleLiaNetwork.CHANNEL.reply(reply, ctx);
    }

    /**
     * Any Throwable while reading the Forge version, Errors included, falls back to the bare
     * "Forge" label so the reply is still built and sent.
     */
    private static String describeLoader() {
        try {
            return "Forge " + ForgeVersion.getVersion();
        } catch (Throwable t) {
            return "Forge";
        }
    }
}

/*
 * As soon as the client fires LoggingIn, sends the server every loaded mod with id, version and
 * jar hash (null for system mods) in a ClientModListPacket. The annotation registers the static
 * handler on the client dist only.
 */
package com.callelia.client;

import com.callelia.CalleLia;
import com.callelia.network.ClientModInfo;
import com.callelia.network.ClientModListPacket;
import com.callelia.network.CalleLiaNetwork;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends the client's mod list to the server the moment play-state begins:
 * every loaded mod with its version and jar SHA-256.
 */
@Mod.EventBusSubscriber(modid = CalleLia.MODID, value = Dist.CLIENT)
public final class ClientNetworkHandler {
    private ClientNetworkHandler() {}

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // The list is rebuilt at each login; JarHasher's size-and-mtime cache keeps unchanged jars
        // from being read again.
        List<ClientModInfo> mods = ModList.get().getMods().stream()
                .map(info -> new ClientModInfo(
                        info.getModId(),
                        info.getVersion().toString(),
                        JarHasher.forMod(info)))
                .collect(Collectors.toList());
        CalleLiaNetwork.CHANNEL.sendToServer(new ClientModListPacket(mods));
    }
}

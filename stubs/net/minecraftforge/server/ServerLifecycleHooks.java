/*
 * Stand-in for Forge 47's ServerLifecycleHooks: tracks the running server.
 */
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** The server is about to start: it becomes the current server and ServerAboutToStartEvent is posted. */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent());
    }
}

/*
 * Stand-in for Forge 47's NetworkEvent: only its Context, handed with each
 * received message to the message's consumer on the receiving side.
 */
package net.minecraftforge.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class NetworkEvent {
    private NetworkEvent() {}

    public static class Context {
        private final Connection networkManager;

        public Context(Connection networkManager) {
            this.networkManager = networkManager;
        }

        /** The receiving side's end of the connection. */
        public Connection getNetworkManager() {
            return networkManager;
        }

        /** The player who sent the message, on the server in play; otherwise null. */
        public ServerPlayer getSender() {
            return networkManager.m_129538_() instanceof ServerGamePacketListenerImpl game ? game.f_9743_ : null;
        }

        /** Runs the task on the receiving side's main thread, which in the stand-in is the calling thread. */
        public void enqueueWork(Runnable task) {
            // Forge returns a CompletableFuture here; this returns nothing.
            task.run();
        }

        /** The stand-in hands each message to exactly one consumer, so the flag has nothing to decide. */
        public void setPacketHandled(boolean packetHandled) {
        }
    }
}

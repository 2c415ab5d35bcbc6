/*
 * Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl: the server's
 * play-phase handler of one player's connection. Members the mod calls keep
 * their SRG names.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketListener {
    /** {@code connection}. */
    public final Connection f_9742_;
    /** {@code player}. */
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
        connection.setListener(this);
    }

    /** {@code disconnect(reason)}. */
    public void m_9942_(Component reason) {
        f_9742_.m_129507_(reason);
    }
}

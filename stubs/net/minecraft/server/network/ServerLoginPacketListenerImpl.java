/*
 * Stand-in for Minecraft 1.20.1's ServerLoginPacketListenerImpl: the server's
 * login-phase handler of one connection. Members the mod calls keep their SRG names.
 */
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;

public class ServerLoginPacketListenerImpl implements PacketListener {
    private final Connection connection;
    /** {@code gameProfile}: the profile from the client's hello, without id on an offline server. */
    public GameProfile f_10021_;

    public ServerLoginPacketListenerImpl(Connection connection, GameProfile gameProfile) {
        this.connection = connection;
        this.f_10021_ = gameProfile;
        connection.setListener(this);
    }

    /** {@code disconnect(reason)}: tells the client why, then closes the connection. */
    public void m_10053_(Component reason) {
        connection.m_129512_(new ClientboundLoginDisconnectPacket(reason));
        connection.m_129507_(reason);
    }
}

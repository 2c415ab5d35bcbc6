/*
 * Stand-in for Minecraft 1.20.1's network Connection: one end of a connection
 * between a client and a server in the same process. Members the mod calls keep
 * their SRG names; the rest is what the example host calls.
 */
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Connection {
    private final SocketAddress remoteAddress;
    private final Consumer<Object> sent;
    private PacketListener packetListener;
    private Connection peer;
    private Component disconnectedReason;

    /**
     * @param remoteAddress the address of the other end
     * @param sent          receives every packet sent from this end
     */
    public Connection(SocketAddress remoteAddress, Consumer<Object> sent) {
        this.remoteAddress = remoteAddress;
        this.sent = sent;
    }

    /** Joins two ends, as a client's and a server's end of one connection. */
    public static void link(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    /** The other end of this connection. */
    public Connection getPeer() {
        return peer;
    }

    /** {@code getRemoteAddress()}. */
    public SocketAddress m_129523_() {
        return remoteAddress;
    }

    /** {@code getPacketListener()}. */
    public PacketListener m_129538_() {
        return packetListener;
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    /** {@code send(packet)}. */
    public void m_129512_(Object packet) {
        if (isConnected()) sent.accept(packet);
    }

    /** {@code disconnect(reason)}: closes the connection; the first reason is kept. */
    public void m_129507_(Component reason) {
        if (disconnectedReason == null) disconnectedReason = reason;
    }

    public boolean isConnected() {
        return disconnectedReason == null;
    }

    public Component getDisconnectedReason() {
        return disconnectedReason;
    }
}

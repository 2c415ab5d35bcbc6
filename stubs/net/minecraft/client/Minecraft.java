/*
 * Stand-in for Minecraft 1.20.1's client: holds only what the mod calls, under
 * its SRG names, and what the example host sets when the client joins or leaves.
 */
package net.minecraft.client;

import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** {@code player}: the local player while in a world, else null. */
    public Player f_91074_;
    private Connection connection;
    private boolean localServer;

    /** {@code getInstance()}. */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** {@code getConnection()}: the client's end of its connection while in a world, else null. */
    public Connection m_91403_() {
        return connection;
    }

    /** {@code isLocalServer()}: true when playing on the integrated (singleplayer) server. */
    public boolean m_91091_() {
        return localServer;
    }

    /** The client enters a world as {@code player} over {@code connection}, or leaves it (nulls). */
    public void setWorld(Player player, Connection connection, boolean localServer) {
        this.f_91074_ = player;
        this.connection = connection;
        this.localServer = localServer;
    }
}

/*
 * Stand-in for Minecraft 1.20.1's MinecraftServer: holds only what the mod and
 * the example host call, under the SRG names the mod uses.
 */
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();

    /** {@code getPlayerList()}. */
    public PlayerList m_6846_() {
        return playerList;
    }
}

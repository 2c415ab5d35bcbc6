/*
 * Stand-in for Minecraft 1.20.1's ServerPlayer: holds only what the mod
 * calls, under its SRG names.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** {@code server}. */
    public final MinecraftServer f_8924_;
    /** {@code connection}: set when the player's play-phase listener is made. */
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(gameProfile);
        this.f_8924_ = server;
    }

    /** {@code sendSystemMessage(message)}: the chat line goes out over the player's connection. */
    public void m_213846_(Component message) {
        // Sends the bare component; Minecraft wraps it in a system chat packet.
        f_8906_.f_9742_.m_129512_(message);
    }
}

/*
 * Stand-in for Minecraft 1.20.1's PacketListener: the handler behind a
 * Connection in its current phase (login or play).
 */
package net.minecraft.network;

public interface PacketListener {
}

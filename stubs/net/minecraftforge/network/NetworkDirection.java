/*
 * Stand-in for Forge 47's NetworkDirection: the phase and way a message travels.
 * Only the directions the mod registers.
 */
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    LOGIN_TO_CLIENT,
    LOGIN_TO_SERVER
}

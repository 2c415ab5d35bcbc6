/*
 * Stand-in for Minecraft 1.20.1's ChatFormatting: only the colours the mod uses.
 */
package net.minecraft;

public enum ChatFormatting {
    GRAY,
    YELLOW,
    RED,
    WHITE
}

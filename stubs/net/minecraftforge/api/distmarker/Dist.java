/*
 * Stand-in for Forge 47's Dist: the physical side a class is loaded on.
 */
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}

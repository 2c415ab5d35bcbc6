/*
 * Stand-in for Forge 47's Dist: the physical side a class is loaded on; only
 * the side the mod names.
 */
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT
}

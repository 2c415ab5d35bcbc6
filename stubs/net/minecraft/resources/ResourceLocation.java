/*
 * Stand-in for Minecraft 1.20.1's ResourceLocation: holds only what the mod calls.
 */
package net.minecraft.resources;

/** A namespaced id such as {@code callelia:main}. */
public record ResourceLocation(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

/*
 * Stand-in for Forge 47's FMLPaths: the game directory and its config directory.
 */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path absolutePath;

    public Path get() {
        return absolutePath;
    }

    /** Set by the host at start: CONFIGDIR is {@code gameDir/config}. */
    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.absolutePath = gameDir.toAbsolutePath().normalize();
        CONFIGDIR.absolutePath = GAMEDIR.absolutePath.resolve("config");
    }
}

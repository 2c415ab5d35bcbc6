/*
 * Stand-in for Forge 47's IModFile: a mod's jar.
 */
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The jar on disk. */
    Path getFilePath();

    /** The path of a resource inside the jar, such as {@code findResource("assets", "x", "y.json")}. */
    Path findResource(String... pathName);
}

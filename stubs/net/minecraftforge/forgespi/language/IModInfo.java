/*
 * Stand-in for Forge 47's IModInfo: one loaded mod. Holds only what the mod calls.
 */
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();

    /** The file the mod was loaded from, or null for a mod without one. */
    IModFileInfo getOwningFile();
}

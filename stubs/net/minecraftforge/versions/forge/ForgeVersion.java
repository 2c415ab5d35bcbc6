/*
 * Stand-in for Forge 47's ForgeVersion: the version of the Forge this host is.
 */
package net.minecraftforge.versions.forge;

public final class ForgeVersion {
    private static final String VERSION = "47.4.0";

    private ForgeVersion() {}

    public static String getVersion() {
        return VERSION;
    }
}

package com.callelia.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Reads Iris / Oculus shader state from its properties file in the config
 * directory ({@code oculus.properties} or {@code iris.properties}).
 */
public final class IrisBridge {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Name Iris uses for the "no pack" sentinel. Mirrored here as a constant. */
    public static final String INTERNAL_PACK = "(internal)";

    private IrisBridge() {}

    /** True when Iris or Oculus is loaded. */
    public static boolean isInstalled() {
        ModList list = ModList.get();
        // A null ModList counts as not installed.
        if (list == null) return false;
        return list.isLoaded("oculus") || list.isLoaded("iris");
    }

    /**
     * Point-in-time read of Iris state, parsed from the shader config file.
     */
    public static Snapshot read() {
        // The absent snapshot has installed=false even when the mod is loaded but its config file
        // is missing or unreadable.
        if (!isInstalled()) return Snapshot.absent();
        Path config = configPath();
        if (config == null || !Files.isRegularFile(config)) {
            // No config file yet — report as absent.
            return Snapshot.absent();
        }

        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(config)) {
            props.load(r);
        } catch (IOException e) {
            LOGGER.warn("Mod Verifier: failed to read shader config at {}: {}", config, e.getMessage());
            return Snapshot.absent();
        }

        String pack = trimOrNull(props.getProperty("shaderPack"));
        // A missing enableShaders value defaults to true. Any value other than "true"
        // (case-insensitive) reads as false, so "yes" gives false.
        boolean packEnabled = parseBool(props.getProperty("enableShaders"), true);
        // All three conditions are needed, and the sentinel check ignores case, so "(INTERNAL)"
        // also counts as no pack.
        boolean enabled = packEnabled
                && pack != null
                && !pack.equalsIgnoreCase(INTERNAL_PACK);
        return new Snapshot(true, enabled, pack);
    }

    private static Path configPath() {
        Path configDir = FMLPaths.CONFIGDIR.get();
        // Prefer `oculus.properties` when present, falling back to
        // `iris.properties`.
        Path oculus = configDir.resolve("oculus.properties");
        // When both files exist, oculus.properties wins.
        if (Files.isRegularFile(oculus)) return oculus;
        Path iris = configDir.resolve("iris.properties");
        if (Files.isRegularFile(iris)) return iris;
        // Default to Oculus path even if it doesn't exist yet — the caller
        // handles the no-file case.
        return oculus;
    }

    private static String trimOrNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        // A blank or whitespace-only pack value is treated as no pack selected.
        return t.isEmpty() ? null : t;
    }

    private static boolean parseBool(String s, boolean def) {
        if (s == null) return def;
        return Boolean.parseBoolean(s.trim());
    }

    /**
     * @param installed    Iris or Oculus is loaded
     * @param enabled      shaders are actually rendering (master Enabled toggle on
     *                     AND a named pack selected AND not "(internal)")
     * @param activePack   folder name of the selected pack, or null when no pack is selected
     */
    public record Snapshot(boolean installed, boolean enabled, String activePack) {
        public static Snapshot absent() {
            return new Snapshot(false, false, null);
        }
    }
}

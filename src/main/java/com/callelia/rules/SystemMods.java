package com.callelia.rules;

import java.util.Locale;
import java.util.Set;

/**
 * Mod ids that represent the loader runtime rather than a real mod jar. Their
 * backing jar differs between dev and production environments, so a per-install
 * sha256 in rules.json would not match on another install; hashes configured
 * for these ids are ignored and only the version range applies.
 */
public final class SystemMods {

    /** NeoForge / Forge / vanilla mod ids whose on-disk jar must not be hashed. */
    public static final Set<String> IDS = Set.of(
        "minecraft",
        "forge",
        "mcp",
        "javafml",
        "lowcodefml",
        "neoforge"
    );

    private SystemMods() {}

    public static boolean is(String modId) {
        // IDS is all lowercase, so lowercasing the input makes the check case-insensitive. null
        // gives false.
        return modId != null && IDS.contains(modId.toLowerCase(Locale.ROOT));
    }
}

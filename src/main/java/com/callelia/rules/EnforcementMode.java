package com.callelia.rules;

import java.util.Locale;

/**
 * High-level enforcement posture for a server.
 * <ul>
 *   <li>{@link #OFF} — do nothing; never enforce.</li>
 *   <li>{@link #BLACKLIST_ONLY} — kick only if a blacklisted mod is present.</li>
 *   <li>{@link #REQUIRED_ONLY} — kick only if a required mod is missing or the wrong version.</li>
 *   <li>{@link #REQUIRED_AND_OPTIONAL} — kick if any required <em>or</em> any listed-optional mod mismatch, or a blacklisted mod is present.</li>
 *   <li>{@link #WARN} — log mismatches but never kick (audit-only mode).</li>
 * </ul>
 */
public enum EnforcementMode {
    OFF,
    BLACKLIST_ONLY,
    REQUIRED_ONLY,
    REQUIRED_AND_OPTIONAL,
    WARN;

    /**
     * WARN runs every check but never kicks.
     */
    public boolean checksRequired() {
        return this == REQUIRED_ONLY || this == REQUIRED_AND_OPTIONAL || this == WARN;
    }

    /**
     * Optional mods are examined only by REQUIRED_AND_OPTIONAL and WARN.
     */
    public boolean checksOptional() {
        return this == REQUIRED_AND_OPTIONAL || this == WARN;
    }

    /**
     * REQUIRED_ONLY never looks at the blacklist.
     */
    public boolean checksBlacklist() {
        return this == BLACKLIST_ONLY || this == REQUIRED_AND_OPTIONAL || this == WARN;
    }

    /** Whether a violation should actually disconnect the player. WARN never kicks. */
    public boolean kicks() {
        // OFF checks nothing, so only BLACKLIST_ONLY, REQUIRED_ONLY and REQUIRED_AND_OPTIONAL can
        // kick.
        return this != OFF && this != WARN;
    }

    /**
     * Trimmed and case-insensitive, so " warn " gives WARN. Null, blank or unknown text gives
     * fallback.
     */
    public static EnforcementMode parse(String s, EnforcementMode fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            return EnforcementMode.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}

package com.callelia.rules;

import java.util.Locale;

/**
 * Enforcement posture for the shader-pack allow-list.
 * <ul>
 *   <li>{@link #OFF} — no shader checks.</li>
 *   <li>{@link #WARN} — run the checks and log violations, never kick.</li>
 *   <li>{@link #ENFORCE} — kick on any violation.</li>
 * </ul>
 */
public enum ShaderEnforcementMode {
    OFF,
    WARN,
    ENFORCE;

    /** Whether shader state is validated at all. */
    public boolean checks() {
        return this != OFF;
    }

    /** Whether a violation should actually disconnect the player. WARN never kicks. */
    public boolean kicks() {
        return this == ENFORCE;
    }

    public static ShaderEnforcementMode parse(String s, ShaderEnforcementMode fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            return ShaderEnforcementMode.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}

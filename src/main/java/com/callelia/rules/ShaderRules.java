package com.callelia.rules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** Top-level shader allow-list configuration. */
public record ShaderRules(
    ShaderEnforcementMode mode,
    List<ShaderRule> allowed,
    boolean requireShadersEnabled,
    boolean allowUnlisted,
    boolean liveCheckEnabled
) {
    /**
     * A null mode becomes OFF. allowed always ends up immutable, free of nulls, and free of
     * repeated hashes.
     */
    public ShaderRules {
        if (mode == null) {
            mode = ShaderEnforcementMode.OFF;
        }
        allowed = dedupe(allowed);
    }

    /** 4-arg constructor — {@code liveCheckEnabled} defaults to {@code true}. */
    public ShaderRules(ShaderEnforcementMode mode, List<ShaderRule> allowed,
                       boolean requireShadersEnabled, boolean allowUnlisted) {
        this(mode, allowed, requireShadersEnabled, allowUnlisted, true);
    }

    /**
     * A null or empty input gives List.of(). For [A(h1), B(h2), C(h1)] the result is [A, B].
     */
    private static List<ShaderRule> dedupe(List<ShaderRule> input) {
        if (input == null || input.isEmpty()) return List.of();
        // LinkedHashMap keyed by lowercased hash so the first occurrence of a pack
        // wins and order is preserved. The original rule object is stored unchanged.
        LinkedHashMap<String, ShaderRule> byHash = new LinkedHashMap<>();
        for (ShaderRule r : input) {
            if (r == null) continue;
            byHash.putIfAbsent(r.sha256().toLowerCase(Locale.ROOT), r);
        }
        return List.copyOf(byHash.values());
    }

    public static ShaderRules empty() {
        // These defaults (require enabled, no unlisted packs, live check on) match what
        // parseShaderRules uses for missing keys.
        return new ShaderRules(ShaderEnforcementMode.OFF, List.of(), true, false, true);
    }

    /** Look up a rule by exact sha256 hash (case-insensitive). Returns null if not found. */
    public ShaderRule findByHash(String hash) {
        if (hash == null) return null;
        // The argument is lowercased but not trimmed.
        String norm = hash.toLowerCase(Locale.ROOT);
        for (ShaderRule r : allowed) {
            if (r.sha256().equals(norm)) return r;
        }
        return null;
    }
}

/*
 * Holds a server's compiled mod rules as a record whose compact constructor normalizes its inputs:
 * rule lists are merged by case-insensitive mod id, exempt names are trimmed and lower-cased,
 * blank kick texts become null, negative retention is clamped to zero and a null shader block
 * becomes empty. empty() gives an OFF-mode default, withShaderRules swaps only the shader block,
 * and isPlayerExempt looks names up with the same normalization.
 */
package com.callelia.rules;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Immutable snapshot of the compiled rule set, or the safe-empty default via {@link #empty()}.
 */
public record RuleSet(
        int schemaVersion,
        EnforcementMode mode,
        List<RuleEntry> required,
        List<RuleEntry> blacklisted,
        List<RuleEntry> optional,
        boolean allowUnlisted,
        boolean checkOptionalVersions,
        boolean exemptOps,
        Set<String> exemptPlayers,
        String kickHeader,
        String kickFooter,
        int auditRetentionDays,
        ShaderRules shaderRules
) {

    public RuleSet {
        required = dedupe(required);
        blacklisted = dedupe(blacklisted);
        optional = dedupe(optional);
        exemptPlayers = normalizeNames(exemptPlayers);
        kickHeader = kickHeader == null || kickHeader.isBlank() ? null : kickHeader;
        kickFooter = kickFooter == null || kickFooter.isBlank() ? null : kickFooter;
        if (auditRetentionDays < 0) auditRetentionDays = 0;
        if (shaderRules == null) shaderRules = ShaderRules.empty();
    }

    /**
     * Entries whose mod ids differ only in case are folded together with RuleEntry.merge in list
     * order, so the earlier entry's range and reason win. For example, "Foo" with hashes {a}
     * followed by "foo" with hashes {b} yields one "Foo" entry with {a, b}, kept at the first
     * entry's position. Null entries are dropped.
     */
    private static List<RuleEntry> dedupe(List<RuleEntry> input) {
        if (input == null || input.isEmpty()) return List.of();
        LinkedHashMap<String, RuleEntry> byId = new LinkedHashMap<>();
        for (RuleEntry e : input) {
            if (e == null) continue;
            String key = e.modId().toLowerCase(Locale.ROOT);
            RuleEntry existing = byId.get(key);
            byId.put(key, existing == null ? e : RuleEntry.merge(existing, e));
        }
        return List.copyOf(byId.values());
    }

    /**
     * Names are stored lower-cased so that isPlayerExempt can compare them case-insensitively;
     * null or blank names are dropped.
     */
    private static Set<String> normalizeNames(Set<String> input) {
        if (input == null || input.isEmpty()) return Set.of();
        LinkedHashSet<String> out = new LinkedHashSet<>(input.size());
        for (String n : input) {
            if (n == null) continue;
            String trimmed = n.trim();
            if (trimmed.isEmpty()) continue;
            out.add(trimmed.toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(out);
    }

    public static RuleSet empty() {
        return new RuleSet(RulesLoader.CURRENT_SCHEMA, EnforcementMode.OFF, List.of(), List.of(), List.of(), false, false, false,
                Set.of(), null, null, RulesLoader.DEFAULT_AUDIT_RETENTION_DAYS, ShaderRules.empty());
    }

    /**
     * Return a copy with a different {@link ShaderRules} block, leaving every
     * other rule untouched.
     */
    public RuleSet withShaderRules(ShaderRules updated) {
        return new RuleSet(schemaVersion, mode, required, blacklisted, optional, allowUnlisted,
                checkOptionalVersions, exemptOps, exemptPlayers, kickHeader, kickFooter, auditRetentionDays,
                updated == null ? ShaderRules.empty() : updated);
    }

    /** Whether the given player should bypass mod rule enforcement. */
    public boolean isPlayerExempt(String name) {
        // Applies the same trimming and lower-casing as normalizeNames, so " Steve " matches a
        // stored "steve".
        return name != null && exemptPlayers.contains(name.trim().toLowerCase(Locale.ROOT));
    }
}

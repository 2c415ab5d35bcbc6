/*
 * Copy-on-write edits to a RuleSet's shader allow-list. Each method reads the current ShaderRules,
 * builds a new one with a single field or the list changed and every other field copied, and
 * returns rs.withShaderRules(...). The input RuleSet is never modified. When an add, remove or
 * import changes nothing, the same rs instance is returned. Counts go back through optional
 * one-element int arrays; a null array is simply not written.
 */
package com.callelia.rules;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ShaderRuleEdits {
    private ShaderRuleEdits() {}

    /**
     * A null mode is accepted and becomes OFF inside the ShaderRules constructor.
     */
    public static RuleSet withShaderMode(RuleSet rs, ShaderEnforcementMode mode) {
        ShaderRules s = rs.shaderRules();
        return rs.withShaderRules(new ShaderRules(mode, s.allowed(),
            s.requireShadersEnabled(), s.allowUnlisted(), s.liveCheckEnabled()));
    }

    public static RuleSet withRequireShadersEnabled(RuleSet rs, boolean v) {
        ShaderRules s = rs.shaderRules();
        return rs.withShaderRules(new ShaderRules(s.mode(), s.allowed(),
            v, s.allowUnlisted(), s.liveCheckEnabled()));
    }

    public static RuleSet withShaderAllowUnlisted(RuleSet rs, boolean v) {
        ShaderRules s = rs.shaderRules();
        return rs.withShaderRules(new ShaderRules(s.mode(), s.allowed(),
            s.requireShadersEnabled(), v, s.liveCheckEnabled()));
    }

    public static RuleSet withShaderLiveCheckEnabled(RuleSet rs, boolean v) {
        ShaderRules s = rs.shaderRules();
        return rs.withShaderRules(new ShaderRules(s.mode(), s.allowed(),
            s.requireShadersEnabled(), s.allowUnlisted(), v));
    }

    public static RuleSet withShaderAdded(RuleSet rs, String hash, String displayName) {
        // Normalised the same way ShaderRule does, so the duplicate check sees exactly the hash
        // that would be stored. A blank hash passes the lookup, since no stored rule has an empty
        // hash, and then fails in ShaderRule's constructor with IllegalArgumentException.
        if (hash == null) throw new IllegalArgumentException("hash");
        String norm = hash.trim().toLowerCase(Locale.ROOT);
        ShaderRules s = rs.shaderRules();
        if (s.findByHash(norm) != null) return rs;
        List<ShaderRule> next = new ArrayList<>(s.allowed());
        // A null or blank displayName is replaced by the hash inside ShaderRule.
        next.add(new ShaderRule(displayName, norm));
        return rs.withShaderRules(new ShaderRules(s.mode(), next,
            s.requireShadersEnabled(), s.allowUnlisted(), s.liveCheckEnabled()));
    }

    public static RuleSet withShaderRemovedByName(RuleSet rs, String name, int[] removedOut) {
        if (name == null) {
            if (removedOut != null) removedOut[0] = 0;
            return rs;
        }
        String want = name.trim().toLowerCase(Locale.ROOT);
        ShaderRules s = rs.shaderRules();
        List<ShaderRule> next = new ArrayList<>(s.allowed().size());
        int removed = 0;
        for (ShaderRule r : s.allowed()) {
            // Every rule whose name matches case-insensitively is removed, so two packs both named
            // "BSL" give removed = 2. Because unnamed packs carry their hash as name, a pack can
            // also be removed by passing its hash here.
            if (r.displayName().toLowerCase(Locale.ROOT).equals(want)) removed++;
            else next.add(r);
        }
        if (removedOut != null) removedOut[0] = removed;
        if (removed == 0) return rs;
        return rs.withShaderRules(new ShaderRules(s.mode(), next,
            s.requireShadersEnabled(), s.allowUnlisted(), s.liveCheckEnabled()));
    }

    public static RuleSet withShaderRemovedByHash(RuleSet rs, String hash, int[] removedOut) {
        if (hash == null) {
            if (removedOut != null) removedOut[0] = 0;
            return rs;
        }
        String norm = hash.trim().toLowerCase(Locale.ROOT);
        ShaderRules s = rs.shaderRules();
        List<ShaderRule> next = new ArrayList<>(s.allowed().size());
        int removed = 0;
        for (ShaderRule r : s.allowed()) {
            // The ShaderRules constructor keeps one rule per hash, so removed is only ever 0 or 1
            // here.
            if (r.sha256().equals(norm)) removed++;
            else next.add(r);
        }
        if (removedOut != null) removedOut[0] = removed;
        if (removed == 0) return rs;
        return rs.withShaderRules(new ShaderRules(s.mode(), next,
            s.requireShadersEnabled(), s.allowUnlisted(), s.liveCheckEnabled()));
    }

    /**
     * Merge shader rules from one or more allowlist providers. Rules whose sha256
     * is already present (either in {@code rs} or imported from an earlier provider)
     * are skipped and counted in {@code alreadyPresentOut[0]}; new packs are
     * appended in provider order, then in each provider's order, and counted in
     * {@code importedOut[0]}.
     */
    public static RuleSet withShadersImported(RuleSet rs,
                                              List<AllowlistProvider> providers,
                                              int[] importedOut,
                                              int[] alreadyPresentOut) {
        if (providers == null || providers.isEmpty()) {
            if (importedOut != null) importedOut[0] = 0;
            if (alreadyPresentOut != null) alreadyPresentOut[0] = 0;
            return rs;
        }
        ShaderRules s = rs.shaderRules();
        // Worked example: rs holds A, provider 1 gives [A, B] and provider 2 gives [B, C]. A is
        // already present and the second B was added earlier in this call, so both count as
        // already present; B and C are imported, ending with importedOut = 2 and alreadyPresentOut
        // = 2. A hash repeated within one provider is counted the same way.
        Set<String> existing = new LinkedHashSet<>();
        for (ShaderRule r : s.allowed()) existing.add(r.sha256());
        List<ShaderRule> next = new ArrayList<>(s.allowed());
        int imported = 0;
        int already = 0;
        for (AllowlistProvider p : providers) {
            for (ShaderRule r : p.shaders()) {
                if (existing.contains(r.sha256())) {
                    already++;
                    continue;
                }
                next.add(r);
                existing.add(r.sha256());
                imported++;
            }
        }
        if (importedOut != null) importedOut[0] = imported;
        if (alreadyPresentOut != null) alreadyPresentOut[0] = already;
        // Returns the original rs when nothing new arrived, even if alreadyPresent is non-zero.
        if (imported == 0) return rs;
        return rs.withShaderRules(new ShaderRules(s.mode(), next,
            s.requireShadersEnabled(), s.allowUnlisted(), s.liveCheckEnabled()));
    }
}

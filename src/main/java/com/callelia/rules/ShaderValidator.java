/*
 * Checks a client's shader report against ShaderRules and collects every failure rather than
 * stopping at the first. It runs two independent checks: shaders must be switched on when
 * requireShadersEnabled is set, and every reported pack hash must be allow-listed unless
 * allowUnlisted is set. The mode only decides whether checks run; acting on failures is left to
 * the caller.
 */
package com.callelia.rules;

import com.callelia.network.ShaderPackInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Pure shader pack validation logic. No Minecraft types — fully unit-testable. */
public final class ShaderValidator {
    private ShaderValidator() {}

    public static ValidationResult validate(
        List<ShaderPackInfo> packs, String activePack, boolean shadersEnabled, ShaderRules rules) {

        // Null rules, or any mode whose checks() is false, yield a pass without inspecting the
        // report.
        if (rules == null || !rules.mode().checks()) return ValidationResult.ok();

        List<ValidationResult.Failure> failures = new ArrayList<>();

        if (rules.requireShadersEnabled() && !shadersEnabled) {
            String pack = (activePack == null || activePack.isBlank()) ? "<none>" : activePack;
            failures.add(new ValidationResult.Failure(
                ValidationResult.FailureKind.SHADERS_REQUIRED_BUT_DISABLED,
                pack,
                "shaders enabled",
                "shaders disabled",
                null));
        }

        // Every reported pack must be listed, not only the active one; a pack with a null hash
        // always fails, and allowUnlisted skips this loop entirely.
        if (!rules.allowUnlisted() && packs != null && !packs.isEmpty()) {
            Set<String> allowedHashes = new HashSet<>();
            for (ShaderRule r : rules.allowed()) allowedHashes.add(r.sha256());
            for (ShaderPackInfo p : packs) {
                String hash = p.sha256();
                if (hash == null || !allowedHashes.contains(hash.toLowerCase(Locale.ROOT))) {
                    failures.add(new ValidationResult.Failure(
                        ValidationResult.FailureKind.UNLISTED_SHADER_PACK,
                        p.name(),
                        null,
                        abbreviate(hash),
                        null));
                }
            }
        }

        return new ValidationResult(failures.isEmpty(), failures);
    }

    /**
     * A 64-character hex hash shows as its first 12 characters plus "…"; null and short strings
     * are returned unchanged.
     */
    private static String abbreviate(String hash) {
        if (hash == null || hash.length() <= 12) return hash;
        return hash.substring(0, 12) + "…";
    }

}

/*
 * Checks a client's reported mods against a rule set and collects every failure instead of
 * stopping at the first one. Reported mods are indexed by lowercased id. The required, blacklist
 * and optional passes each run only when the enforcement mode enables them, and each adds the rule
 * ids it visits to a shared covered set. A last pass reports every reported mod that no visited
 * rule named, but only when required checks run and unlisted mods are not allowed.
 */
package com.callelia.rules;

import com.callelia.network.ClientModInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class Validator {

    private Validator() {}

    /**
     * Validate a player's reported mods against the active rule set.
     *
     * Besides the required/blacklist/optional/unlisted checks, a required or
     * optional entry that pins hashes ({@link RuleEntry#requiresHash()}) is
     * also compared against the client's reported {@link ClientModInfo#hash()};
     * a missing or non-matching hash produces a HASH_MISMATCH failure.
     *
     * System mods (see {@link SystemMods}) are never hash-checked.
     */
    public static ValidationResult validate(String playerName, List<ClientModInfo> clientMods, RuleSet rs) {
        // An exempt player passes with no failures, before the enforcement mode is even looked at.
        if (rs.isPlayerExempt(playerName)) {
            return ValidationResult.ok();
        }
        return validate(clientMods, rs);
    }

    public static ValidationResult validate(List<ClientModInfo> clientMods, RuleSet rs) {
        // OFF returns a pass without looking at the reported mods.
        if (rs.mode() == EnforcementMode.OFF) {
            return ValidationResult.ok();
        }

        // Keys are lowercased with Locale.ROOT, and rule ids are looked up as they stand. If two
        // reported mods share an id, the later one wins here, while the unlisted pass still walks
        // the full list.
        Map<String, ClientModInfo> byId = new HashMap<>();
        for (ClientModInfo info : clientMods) {
            byId.put(info.modId().toLowerCase(Locale.ROOT), info);
        }

        List<ValidationResult.Failure> failures = new ArrayList<>();
        // Ids are added whether their check passes or fails, so the unlisted pass flags only mods
        // that no enabled pass mentioned.
        Set<String> covered = new HashSet<>();

        if (rs.mode().checksRequired()) {
            for (RuleEntry req : rs.required()) {
                covered.add(req.modId());
                ClientModInfo got = byId.get(req.modId());
                if (got == null) {
                    failures.add(new ValidationResult.Failure(
                            ValidationResult.FailureKind.MISSING_REQUIRED,
                            req.modId(), req.versionDisplay(), null, req.reason()));
                    // A missing required mod yields one failure and skips the version and hash
                    // checks.
                    continue;
                }
                if (!req.matches(new DefaultArtifactVersion(got.version()))) {
                    failures.add(new ValidationResult.Failure(
                            ValidationResult.FailureKind.WRONG_VERSION_REQUIRED,
                            req.modId(), req.versionDisplay(), got.version(), req.reason()));
                    // A version mismatch skips the hash check, so each required entry produces at
                    // most one failure.
                    continue;
                }
                // Version OK — now check the hash if the rule pins one.
                // Skipped for system mods.
                if (req.requiresHash()
                        && !SystemMods.is(req.modId())
                        && !req.matchesHash(got.hash())) {
                    failures.add(new ValidationResult.Failure(
                            ValidationResult.FailureKind.HASH_MISMATCH,
                            req.modId(),
                            abbreviate(req.hashes()),
                            got.hash() == null ? "<none>" : abbreviate(got.hash()),
                            req.reason()));
                }
            }
        }

        if (rs.mode().checksBlacklist()) {
            for (RuleEntry bl : rs.blacklisted()) {
                covered.add(bl.modId());
                ClientModInfo got = byId.get(bl.modId());
                // Blacklisting fails only when the mod is present and its version is in the rule's
                // range. An absent mod is fine.
                if (got != null && bl.matches(new DefaultArtifactVersion(got.version()))) {
                    failures.add(new ValidationResult.Failure(
                            ValidationResult.FailureKind.BLACKLISTED,
                            bl.modId(), bl.versionDisplay(), got.version(), bl.reason()));
                }
            }
        }

        if (rs.mode().checksOptional()) {
            for (RuleEntry opt : rs.optional()) {
                covered.add(opt.modId());
                ClientModInfo got = byId.get(opt.modId());
                if (got == null) continue;
                // Unlike required entries, a version failure does not skip the hash check below,
                // so one optional mod can report both failures.
                if (rs.checkOptionalVersions() && !opt.matches(new DefaultArtifactVersion(got.version()))) {
                    failures.add(new ValidationResult.Failure(
                            ValidationResult.FailureKind.WRONG_VERSION_OPTIONAL,
                            opt.modId(), opt.versionDisplay(), got.version(), opt.reason()));
                }
                if (opt.requiresHash() && !SystemMods.is(opt.modId()) && !opt.matchesHash(got.hash())) {
                    failures.add(new ValidationResult.Failure(
                            ValidationResult.FailureKind.HASH_MISMATCH,
                            opt.modId(),
                            abbreviate(opt.hashes()),
                            got.hash() == null ? "<none>" : abbreviate(got.hash()),
                            opt.reason()));
                }
            }
        }

        if (rs.mode().checksRequired() && !rs.allowUnlisted()) {
            for (ClientModInfo info : clientMods) {
                // Lowercased so it compares like the byId keys. The reported id keeps its original
                // case only for the version lookup.
                String id = info.modId().toLowerCase(Locale.ROOT);
                if (!covered.contains(id)) {
                    failures.add(new ValidationResult.Failure(
                            ValidationResult.FailureKind.UNLISTED,
                            id, null, info.version(), null));
                }
            }
        }

        // The result passes exactly when no failure was added.
        return new ValidationResult(failures.isEmpty(), failures);
    }

    /** Shortens a hash to 12 characters for display. */
    private static String abbreviate(String hash) {
        // A 64-character hash becomes its first 12 characters plus an ellipsis. Null and short
        // hashes are returned unchanged.
        if (hash == null || hash.length() <= 12) return hash;
        return hash.substring(0, 12) + "\u2026";
    }

    /**
     * Joins at most three abbreviated hashes with '|' in set iteration order, then appends the
     * remainder. For example, five hashes give "h1|h2|h3|+2", and an empty set gives "".
     */
    private static String abbreviate(Set<String> hashes) {
        if (hashes.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String h : hashes) {
            if (i++ > 0) sb.append('|');
            sb.append(abbreviate(h));
            if (i >= 3) {
                if (hashes.size() > 3) sb.append("|+").append(hashes.size() - 3);
                break;
            }
        }
        return sb.toString();
    }
}

package com.callelia.rules;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.VersionRange;

/**
 * One entry in a rule list (required / optional / blacklisted). When {@link #hashes()}
 * is non-empty the mod must present an artifact whose SHA-256 matches one of them;
 * an empty hash set preserves the classic loaded-by-modid behavior.
 */
public record RuleEntry(String modId, VersionRange versionRange, String reason, Set<String> hashes) {

    /**
     * modId is mandatory. Null hashes become empty, and the set is copied so the entry stays
     * immutable.
     */
    public RuleEntry {
        Objects.requireNonNull(modId, "modId");
        hashes = hashes == null ? Set.of() : Set.copyOf(hashes);
    }

    public RuleEntry(String modId, VersionRange versionRange, String reason) {
        this(modId, versionRange, reason, Set.of());
    }

    /** True when this entry has no version constraint — i.e. "any version allowed". */
    public boolean matchesAnyVersion() {
        return versionRange == null;
    }

    /**
     * Whether the given installed version satisfies this rule. Any version matches when no
     * version range is set. Used for the version half of "is the right mod installed".
     */
    public boolean matches(ArtifactVersion version) {
        return matchesAnyVersion() || versionRange.containsVersion(version);
    }

    /** Human-readable description of the version constraint, for diagnostics. */
    public String versionDisplay() {
        return matchesAnyVersion() ? "any" : versionRange.toString();
    }

    /** True when at least one acceptable artifact hash is configured. */
    public boolean requiresHash() {
        return !hashes.isEmpty();
    }

    /** Lower-case hex compare against {@link #hashes()}. */
    public boolean matchesHash(String hash) {
        // Only the argument is lower-cased, so stored hashes must already be lower-case hex to
        // match.
        return hash != null && hashes.contains(hash.toLowerCase(Locale.ROOT));
    }

    /**
     * Merge two entries for the same {@code modId}. Version range comes from {@code a}
     * if non-null, otherwise {@code b}. Hashes are unioned. Reason is preserved from
     * {@code a} when set, else {@code b}.
     */
    public static RuleEntry merge(RuleEntry a, RuleEntry b) {
        // Argument order matters: a wins for modId, range and non-blank reason, while hashes from
        // both are unioned. Example: a has [1,2) and no hashes, b has no range and {h}; the result
        // has [1,2) and {h}.
        Set<String> combined = new HashSet<>(a.hashes());
        combined.addAll(b.hashes());
        VersionRange range = a.versionRange() != null ? a.versionRange() : b.versionRange();
        // A blank reason in a yields b's reason, which may itself be null.
        String reason = a.reason() != null && !a.reason().isBlank() ? a.reason() : b.reason();
        return new RuleEntry(a.modId(), range, reason, combined);
    }
}

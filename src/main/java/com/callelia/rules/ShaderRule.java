package com.callelia.rules;

import java.util.Locale;
import java.util.Objects;

/**
 * A single allowed shader pack, identified by its sha256 hash. Names are
 * display-only; matching is by hash.
 */
public record ShaderRule(String displayName, String sha256, String reason) {
    /**
     * The hash is trimmed and lowercased here, so every other comparison can use plain equals on
     * sha256().
     */
    public ShaderRule {
        Objects.requireNonNull(sha256, "sha256");
        sha256 = sha256.trim().toLowerCase(Locale.ROOT);
        if (sha256.isEmpty()) {
            throw new IllegalArgumentException("sha256 must not be blank");
        }
        // displayName fallback: a rule whose name field is null still gets *a* label,
        // not a NullPointerException during validation
        displayName = (displayName == null || displayName.isBlank()) ? sha256 : displayName.trim();
        // Blank reasons become null so that serialisation omits them.
        reason = (reason == null || reason.isBlank()) ? null : reason;
    }

    public ShaderRule(String displayName, String sha256) {
        this(displayName, sha256, null);
    }

    /**
     * True if {@code hash} is this rule's pack. Null-safe ({@code false} rather than
     * NPE for a null hash) so validation can't crash on a malformed client report.
     */
    public boolean matches(String hash) {
        // The argument is lowercased but not trimmed, so a hash with surrounding spaces never
        // matches.
        return hash != null && sha256.equals(hash.toLowerCase(Locale.ROOT));
    }
}

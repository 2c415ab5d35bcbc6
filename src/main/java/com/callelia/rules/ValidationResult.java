package com.callelia.rules;

import java.util.List;

public record ValidationResult(boolean pass, List<Failure> failures) {

    public ValidationResult {
        // List.copyOf keeps the record immutable after construction. A null list or a null element
        // throws NullPointerException here.
        failures = List.copyOf(failures);
    }

    /**
     * Always reports a pass with no failures. Callers use it for the exempt and OFF
     * short-circuits.
     */
    public static ValidationResult ok() {
        return new ValidationResult(true, List.of());
    }

    public enum FailureKind {
        MISSING_REQUIRED,
        WRONG_VERSION_REQUIRED,
        BLACKLISTED,
        WRONG_VERSION_OPTIONAL,
        UNLISTED,
        // The reported hash didn't match any of the rule's pinned hashes.
        // Kept apart from the version failures so the audit log shows
        // "wrong version" and "wrong bytes" separately.
        HASH_MISMATCH,
        // A shader pack is not allowed by the server's shader rules.
        UNLISTED_SHADER_PACK,
        // The server requires shaders enabled but the client's shaders are off.
        SHADERS_REQUIRED_BUT_DISABLED
    }

    public record Failure(FailureKind kind, String modId, String expected, String actual, String reason) {
    }
}

package com.callelia.rules;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * A mod's declaration that it ships third-party-mod hashes it wants to allow on
 * a server running Mod Verifier. Itemizes shader files by SHA-256 hash.
 *
 * @param sourceModId mod namespace that shipped this provider
 * @param schemaVersion declared {@code calleliaAllowlistVersion}
 * @param providedBy free-form human attribution
 * @param shaders shader hash entries; immutable
 */
public record AllowlistProvider(
        String sourceModId,
        int schemaVersion,
        String providedBy,
        List<ShaderRule> shaders
) {

    /** The only schema version Mod Verifier currently understands. */
    public static final int CURRENT_SCHEMA = 1;

    /** Resource file name inside a mod's JAR, looked up under {@code assets/<modid>/}. */
    public static final String RESOURCE_PATH = "callelia-allowlist.json";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * sourceModId must be non-blank. A null shader list becomes empty, and any list is copied so
     * the record stays immutable.
     */
    public AllowlistProvider {
        if (sourceModId == null || sourceModId.isBlank()) {
            throw new IllegalArgumentException("sourceModId must not be blank");
        }
        shaders = shaders == null ? List.of() : List.copyOf(shaders);
    }

    /**
     * Parses an allow-list JSON document. Invalid entries inside an otherwise
     * valid file are logged and skipped rather than failing the whole provider.
     *
     * @param reader JSON source stream
     * @param sourceModId mod namespace shipping the resource (used for fallback
     *                    {@code providedBy} and log context)
     * @return parsed entry, or empty if the document itself was unusable
     *         (missing root object, malformed JSON)
     */
    public static Optional<AllowlistProvider> parse(Reader reader, String sourceModId) {
        // Malformed JSON throws a RuntimeException from Gson, which is logged and turned into
        // empty. A non-object root (array or primitive) is returned as empty without a log line.
        try {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) {
                return Optional.empty();
            }
            return parse(root.getAsJsonObject(), sourceModId);
        } catch (RuntimeException e) {
            LOGGER.warn("Mod Verifier: failed to parse allow-list from mod '{}': {}", sourceModId, e.getMessage());
            return Optional.empty();
        }
    }

    /** Parses an already-loaded JSON object. See {@link #parse(Reader, String)}. */
    public static Optional<AllowlistProvider> parse(JsonObject obj, String sourceModId) {
        // A missing or non-primitive version falls back to CURRENT_SCHEMA. A non-numeric string
        // makes getAsInt throw, which only the Reader overload catches.
        int schema = obj.has("calleliaAllowlistVersion") && obj.get("calleliaAllowlistVersion").isJsonPrimitive()
                ? obj.get("calleliaAllowlistVersion").getAsInt()
                : CURRENT_SCHEMA;
        String providedBy = optString(obj, "providedBy", sourceModId);

        List<ShaderRule> shaders = new ArrayList<>();
        if (obj.has("shaders") && obj.get("shaders").isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray("shaders")) {
                // Non-object entries and entries without a non-blank sha256 are dropped silently.
                // Only a ShaderRule constructor failure is logged.
                if (!el.isJsonObject()) continue;
                JsonObject e = el.getAsJsonObject();
                String hash = optString(e, "sha256", null);
                if (hash == null || hash.isBlank()) continue;
                try {
                    shaders.add(new ShaderRule(
                            optString(e, "name", null),
                            hash,
                            optString(e, "reason", null)
                    ));
                } catch (RuntimeException ex) {
                    LOGGER.warn("Mod Verifier: skipping invalid shader entry from mod '{}': {}",
                            sourceModId, ex.getMessage());
                }
            }
        }

        // Once the root is an object a provider is always returned, even with zero shader entries.
        return Optional.of(new AllowlistProvider(sourceModId, schema, providedBy, shaders));
    }

    /**
     * Returns def for a missing, null, non-string (including numeric) or whitespace-only value.
     * Otherwise returns the trimmed string.
     */
    private static String optString(JsonObject obj, String key, String def) {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return def;
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) return def;
        String s = el.getAsString().trim();
        return s.isEmpty() ? def : s;
    }
}

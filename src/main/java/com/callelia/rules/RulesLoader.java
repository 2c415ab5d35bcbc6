/*
 * Turns the rules JSON into a RuleSet and turns a RuleSet back into JSON. parse reads each known
 * top-level key through lenient helpers, so an absent key, a JSON null or a value of the wrong
 * shape falls back to a default instead of failing. A non-object root or a bad version range
 * raises IllegalArgumentException. toJson writes the same keys interleaved with "_"-prefixed help
 * strings, which parse never looks up. load, save and writeDefault are thin file wrappers around
 * parse, toJson and defaultJson.
 */
package com.callelia.rules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;

/**
 * Loads and (optionally) writes the {@code rules.json} file using Gson.
 *
 * <p>Schema (all top-level fields optional unless noted):
 * <pre>
 * {
 *   "schemaVersion": 1,
 *   "mode": "REQUIRED_AND_OPTIONAL",
 *   "required": [ { "modid": "examplemod", "version": "[1.2.0,)", "reason": "...", "hashes": ["..."] } ],
 *   "blacklisted": [ { "modid": "...", "version": "*", "reason": "..." } ],
 *   "optional": [ ... ],
 *   "allowUnlisted": false,
 *   "checkOptionalVersions": false,
 *   "exemptOps": true,
 *   "exemptPlayers": ["someone"],
 *   "kickHeader": "optional custom header",
 *   "kickFooter": "optional custom footer",
 *   "auditRetentionDays": 30
 * }
 * </pre>
 */
public final class RulesLoader {

    /**
     * parse substitutes this when schemaVersion is missing; a file declaring another number is
     * stored as written and is not compared against this value here.
     */
    public static final int CURRENT_SCHEMA = 1;

    /** Default number of days to keep audit log files. {@code 0} = unlimited. */
    public static final int DEFAULT_AUDIT_RETENTION_DAYS = 30;

    /** Default kick-screen header/footer, used when rules.json doesn't override them. */
    public static final String DEFAULT_KICK_HEADER =
        "Your mods don't match the server's\nFix the issues below before reconnecting:";
    public static final String DEFAULT_KICK_FOOTER =
        "Edit kickHeader / kickFooter in rules.json to customize this message.";

    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();

    private RulesLoader() {}

    public static RuleSet load(Path path) throws IOException {
        // Files.newBufferedReader decodes UTF-8, matching what save and writeDefault write;
        // try-with-resources closes the file even when parse throws.
        try (Reader reader = Files.newBufferedReader(path)) {
            return parse(reader);
        }
    }

    public static RuleSet parse(Reader reader) {
        // Malformed text makes Gson throw its own JsonSyntaxException here, while a well-formed
        // array or bare value passes and is rejected by the root check below.
        JsonElement root = JsonParser.parseReader(reader);
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("Rules file root must be a JSON object");
        }
        JsonObject obj = root.getAsJsonObject();

        int schema = optInt(obj, "schemaVersion", CURRENT_SCHEMA);
        // A missing or non-primitive mode hands null to EnforcementMode.parse together with OFF as
        // the fallback.
        EnforcementMode mode = EnforcementMode.parse(optString(obj, "mode", null), EnforcementMode.OFF);
        // All three lists go through the same parseEntries normalisation, so a mod id is trimmed
        // and lowercased identically whichever list it appears in.
        List<RuleEntry> required = parseEntries(obj, "required");
        List<RuleEntry> blacklisted = parseEntries(obj, "blacklisted");
        List<RuleEntry> optional = parseEntries(obj, "optional");
        boolean allowUnlisted = optBool(obj, "allowUnlisted", false);
        boolean checkOptionalVersions = optBool(obj, "checkOptionalVersions", false);
        boolean exemptOps = optBool(obj, "exemptOps", false);
        // Names arrive trimmed and lowercased, so "Player1" and " player1 " collapse into one
        // entry.
        Set<String> exemptPlayers = parseStringSet(obj, "exemptPlayers");
        // Kept null when absent so an unset text stays distinguishable from one the file sets;
        // toJson omits null texts, which preserves that on the next save.
        String kickHeader = optString(obj, "kickHeader", null);
        String kickFooter = optString(obj, "kickFooter", null);
        // Absent means DEFAULT_AUDIT_RETENTION_DAYS (30); no range check is applied here, so any
        // int is stored as written.
        int auditRetentionDays = optInt(obj, "auditRetentionDays", DEFAULT_AUDIT_RETENTION_DAYS);
        ShaderRules shaderRules = parseShaderRules(obj);

        // Arguments must follow RuleSet's constructor order; several booleans sit in adjacent
        // positions, so swapping two would still compile.
        return new RuleSet(
            schema, mode, required, blacklisted, optional,
            allowUnlisted, checkOptionalVersions,
            exemptOps, exemptPlayers,
            kickHeader, kickFooter, auditRetentionDays,
            shaderRules);
    }

    /** Write the default rules file to disk, creating parent directories if necessary. */
    public static void writeDefault(Path path) throws IOException {
        // getParent is null for a bare relative name such as "rules.json", in which case no
        // directory is created.
        Path parent = path.getParent();
        if (parent != null) Files.createDirectories(parent);
        // newBufferedWriter opens with CREATE and TRUNCATE_EXISTING, so an existing file is
        // overwritten rather than appended to, and the text is encoded as UTF-8.
        try (Writer writer = Files.newBufferedWriter(path)) {
            writer.write(defaultJson());
        }
    }

    /** Save a {@link RuleSet} back to disk in our standard pretty-printed form. */
    public static void save(RuleSet rs, Path path) throws IOException {
        Path parent = path.getParent();
        if (parent != null) Files.createDirectories(parent);
        try (Writer writer = Files.newBufferedWriter(path)) {
            writer.write(toJson(rs));
        }
    }

    public static String defaultJson() {
        // Starts from RuleSet.empty() and replaces only the two kick texts, so every other default
        // comes from RuleSet rather than being duplicated here.
        RuleSet base = RuleSet.empty();
        // Seed the kick texts so the generated file is self-documenting.
        RuleSet seeded = new RuleSet(
            base.schemaVersion(), base.mode(), base.required(), base.blacklisted(), base.optional(),
            base.allowUnlisted(), base.checkOptionalVersions(),
            base.exemptOps(), base.exemptPlayers(),
            DEFAULT_KICK_HEADER, DEFAULT_KICK_FOOTER, base.auditRetentionDays(),
            base.shaderRules());
        return toJson(seeded);
    }

    public static String toJson(RuleSet rs) {
        // JsonObject keeps insertion order, so the order of the add calls below is the key order a
        // user sees in the file.
        JsonObject root = new JsonObject();
        // parse reads only fixed key names, so these "_" strings are regenerated on every save and
        // any hand edits to them are lost.
        root.addProperty("_about", "Mod Verifier rules. Edit this file and run /callelia reload, or use the /callelia commands which save automatically. Keys starting with _ are documentation and are ignored by the parser.");
        root.addProperty("schemaVersion", rs.schemaVersion());
        root.addProperty("_help_mode",
            "OFF=no checks. WARN=run all checks and log violations but never kick. "
            + "BLACKLIST_ONLY=kick if any blacklisted mod is present (required and optional lists ignored). "
            + "REQUIRED_ONLY=kick if any required mod is missing or wrong version (optional and blacklist lists ignored). "
            + "REQUIRED_AND_OPTIONAL=enforce required, allow optional mods (version-checked only if checkOptionalVersions is true), and reject blacklisted mods.");
        // Written as the enum constant name, which is the string handed back to
        // EnforcementMode.parse on the next load.
        root.addProperty("mode", rs.mode().name());
        root.addProperty("_help_entries", "required/blacklisted/optional entries: "
            + "{ \"modid\": \"<id>\", \"version\": \"<range or *>\", \"reason\": \"<optional text>\", "
            + "\"hashes\": [\"<sha256>\", ...] }. "
            + "version uses Maven syntax: '*' = any, '[1.2.0,)' = 1.2.0+, '[1.2.0,2.0.0)' = >=1.2.0 and <2.0.0. "
            + "hashes is optional; if set, the client's reported jar hash must match one of the listed values. "
            + "Hashes are ignored for the system mods minecraft, forge, mcp, javafml, lowcodefml, neoforge "
            + "(their backing jar varies between dev and production environments and would never match cross-install).");
        // Lists are written even when empty so their keys stay visible for hand editing.
        root.add("required", entriesToJson(rs.required()));
        root.add("blacklisted", entriesToJson(rs.blacklisted()));
        root.add("optional", entriesToJson(rs.optional()));
        root.addProperty("_help_allowUnlisted", "Only consulted when mode enforces required mods (REQUIRED_ONLY, "
            + "REQUIRED_AND_OPTIONAL, WARN). If true, mods not on any consulted list are tolerated. If false, only mods "
            + "on the lists the current mode consults may be present: REQUIRED_ONLY -> required only; "
            + "REQUIRED_AND_OPTIONAL/WARN -> required + optional + blacklist.");
        root.addProperty("allowUnlisted", rs.allowUnlisted());
        root.addProperty("_help_checkOptionalVersions", "If true, mods on the optional list are version-checked when "
            + "present. If false, optional entries only document accepted mods without enforcing their version.");
        root.addProperty("checkOptionalVersions", rs.checkOptionalVersions());
        root.addProperty("_help_exemptOps", "If true, server operators bypass all mod checks at login.");
        root.addProperty("exemptOps", rs.exemptOps());
        root.addProperty("_help_exemptPlayers",
            "Player names (case-insensitive) that bypass all mod checks at login.");
        JsonArray players = new JsonArray();
        // Iteration order of a Set.copyOf set is unspecified, so the array order can differ
        // between saves.
        for (String name : rs.exemptPlayers()) players.add(name);
        root.add("exemptPlayers", players);
        root.addProperty("_help_kickScreen",
            "kickHeader/kickFooter: text shown at the top/bottom of the kick screen for failed players. "
            + "Use \\n for line breaks. Remove the field to use the built-in default.");
        // Null texts are left out rather than written as empty strings, so loading the file again
        // yields null.
        if (rs.kickHeader() != null) root.addProperty("kickHeader", rs.kickHeader());
        if (rs.kickFooter() != null) root.addProperty("kickFooter", rs.kickFooter());
        root.addProperty("_help_auditRetentionDays",
            "Days of audit logs to keep under config/callelia/audit/. 0 disables pruning (keep forever).");
        root.addProperty("auditRetentionDays", rs.auditRetentionDays());
        root.addProperty("_help_shaders",
            "Shader pack allow-list. Clients report every pack present in their shaderpacks/ "
            + "directory by sha256 hash; entries listed under shaders.allowed are accepted. "
            + "mode: OFF=no checks, WARN=log only, ENFORCE=kick. allowUnlisted: if true, "
            + "unknown packs in shaderpacks/ are tolerated; if false (default with ENFORCE), any "
            + "unlisted pack causes a kick. requireShadersEnabled: if true, the player must have "
            + "shaders actually turned on (not just installed). liveCheckEnabled: if true, clients re-report their active "
            + "shader state every 10s and the server re-validates mid-session (warns or kicks per "
            + "mode); set false to only validate at login. "
            + "allowed entries: { \"name\": \"<display>\", \"sha256\": \"<hash>\", \"reason\": \"<optional>\" }.");
        root.add("shaders", shaderRulesToJson(rs.shaderRules()));
        return GSON.toJson(root);
    }

    /**
     * Mirrors parseShaderRules key for key. Because ShaderRule falls back to its hash for a
     * missing name, an unnamed pack is written with its hash as "name" and reloads unchanged.
     */
    private static JsonObject shaderRulesToJson(ShaderRules sr) {
        JsonObject o = new JsonObject();
        o.addProperty("mode", sr.mode().name());
        o.addProperty("allowUnlisted", sr.allowUnlisted());
        o.addProperty("requireShadersEnabled", sr.requireShadersEnabled());
        o.addProperty("liveCheckEnabled", sr.liveCheckEnabled());
        JsonArray arr = new JsonArray();
        for (ShaderRule r : sr.allowed()) {
            JsonObject e = new JsonObject();
            e.addProperty("name", r.displayName());
            e.addProperty("sha256", r.sha256());
            if (r.reason() != null) e.addProperty("reason", r.reason());
            arr.add(e);
        }
        o.add("allowed", arr);
        return o;
    }

    private static ShaderRules parseShaderRules(JsonObject root) {
        if (!root.has("shaders") || !root.get("shaders").isJsonObject()) {
            return ShaderRules.empty();
        }
        JsonObject obj = root.getAsJsonObject("shaders");
        ShaderEnforcementMode mode = ShaderEnforcementMode.parse(
            optString(obj, "mode", null),
            ShaderEnforcementMode.OFF);
        boolean allowUnlisted = optBool(obj, "allowUnlisted", false);
        // These defaults, requireShadersEnabled and liveCheckEnabled true and allowUnlisted false,
        // equal ShaderRules.empty(), so an empty "shaders" object behaves like a missing one.
        boolean requireEnabled = optBool(obj, "requireShadersEnabled", true);
        boolean liveCheckEnabled = optBool(obj, "liveCheckEnabled", true);
        List<ShaderRule> allowed = new ArrayList<>();
        if (obj.has("allowed") && obj.get("allowed").isJsonArray()) {
            JsonArray arr = obj.getAsJsonArray("allowed");
            for (JsonElement el : arr) {
                // Non-object elements are skipped silently rather than failing the whole file.
                if (!el.isJsonObject()) continue;
                JsonObject e = el.getAsJsonObject();
                String hash = optString(e, "sha256", null);
                // Blank hashes are dropped here because ShaderRule's constructor throws
                // IllegalArgumentException on them and would abort the whole load.
                if (hash == null || hash.isBlank()) continue;
                String name = optString(e, "name", null);
                String reason = optString(e, "reason", null);
                allowed.add(new ShaderRule(name, hash, reason));
            }
        }
        // Duplicate hashes are not filtered here; the ShaderRules constructor keeps the first rule
        // for each hash. In the argument order, requireEnabled comes before allowUnlisted.
        return new ShaderRules(mode, allowed, requireEnabled, allowUnlisted, liveCheckEnabled);
    }

    private static JsonArray entriesToJson(List<RuleEntry> entries) {
        JsonArray arr = new JsonArray();
        for (RuleEntry e : entries) {
            JsonObject o = new JsonObject();
            o.addProperty("modid", e.modId());
            // "*" is the spelling parseRange turns back into a null range. Other ranges print
            // through VersionRange.toString; for example "[1.2.0,2.0.0)" comes out as
            // "[1.2.0,2.0.0)".
            o.addProperty("version", e.matchesAnyVersion() ? "*" : e.versionRange().toString());
            if (e.reason() != null) o.addProperty("reason", e.reason());
            // An empty hash set omits the key, which parse reads back as an empty set; entries for
            // system mods loaded through parse land here because their hashes were discarded.
            if (!e.hashes().isEmpty()) {
                JsonArray h = new JsonArray();
                for (String s : e.hashes()) h.add(s);
                o.add("hashes", h);
            }
            arr.add(o);
        }
        return arr;
    }

    private static List<RuleEntry> parseEntries(JsonObject obj, String key) {
        // A missing key or a non-array value yields an immutable empty list rather than an error.
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return List.of();
        JsonArray arr = obj.getAsJsonArray(key);
        List<RuleEntry> out = new ArrayList<>(arr.size());
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject e = el.getAsJsonObject();
            String modId = optString(e, "modid", null);
            // A missing or blank modid skips only that entry.
            if (modId == null || modId.isBlank()) continue;
            // Normalised before the system-mod lookup and before any range error message, so " JEI
            // " is stored and reported as "jei".
            modId = modId.trim().toLowerCase(Locale.ROOT);
            String versionSpec = optString(e, "version", null);
            // An invalid spec throws here and aborts the entire parse, with the mod id named in
            // the message.
            VersionRange range = parseRange(versionSpec, modId);
            String reason = optString(e, "reason", null);
            // System mods: the loader backing jar (javafml, lowcodefml, neoforge,
            // forge, mcp, minecraft) has different bytes between dev and production
            // environments. Hashes on these ids are silently ignored, so such an
            // entry degrades to version-only checks.
            Set<String> hashes = SystemMods.is(modId) ? Set.of() : parseHashSet(e, "hashes");
            // Repeated modids within one list are all kept; nothing here merges them.
            out.add(new RuleEntry(modId, range, reason, hashes));
        }
        return List.copyOf(out);
    }

    private static Set<String> parseHashSet(JsonObject obj, String key) {
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return Set.of();
        Set<String> out = new HashSet<>();
        for (JsonElement el : obj.getAsJsonArray(key)) {
            // JSON null, arrays and objects are skipped; a numeric element is taken in its string
            // form.
            if (!el.isJsonPrimitive()) continue;
            // Lowercasing lets an uppercase hash in the file compare equal to a lowercase hash
            // from elsewhere.
            String s = el.getAsString().trim().toLowerCase(Locale.ROOT);
            if (!s.isEmpty()) out.add(s);
        }
        return Set.copyOf(out);
    }

    private static VersionRange parseRange(String spec, String modIdForError) {
        // null, blank and "*" all mean any version. Otherwise Maven syntax applies; for example
        // "[1.2.0,)" sets an inclusive lower bound of 1.2.0 and no upper bound.
        if (spec == null || spec.isBlank() || spec.equals("*")) return null; // any
        try {
            return VersionRange.createFromVersionSpec(spec);
        } catch (InvalidVersionSpecificationException ex) {
            // Rethrown as an unchecked exception so parse needs no throws clause; the Maven
            // exception is kept as the cause.
            throw new IllegalArgumentException(
                "Invalid version range '" + spec + "' for mod '" + modIdForError + "'", ex);
        }
    }

    private static Set<String> parseStringSet(JsonObject obj, String key) {
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return Set.of();
        Set<String> out = new HashSet<>();
        for (JsonElement el : obj.getAsJsonArray(key)) {
            if (!el.isJsonPrimitive()) continue;
            // Trimmed before the emptiness check, so an all-space name is dropped and " Player1 "
            // becomes "player1".
            String value = el.getAsString().trim();
            if (!value.isEmpty()) out.add(value.toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(out);
    }

    /**
     * A present key holding an object, array or JSON null counts as absent; numbers and booleans
     * come back in string form.
     */
    private static String optString(JsonObject o, String key, String def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    /**
     * A string of digits such as "30" is accepted through Integer.parseInt, while a non-numeric
     * string throws NumberFormatException, which propagates out of parse.
     */
    private static int optInt(JsonObject o, String key, int def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : def;
    }

    /**
     * Non-boolean primitives go through Boolean.parseBoolean, so "TRUE" gives true while 1 or
     * "yes" gives false.
     */
    private static boolean optBool(JsonObject o, String key, boolean def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsBoolean() : def;
    }
}

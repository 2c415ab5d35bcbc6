/*
 * Tests the rule model that the login and live checks use. Rules are parsed from JSON text, then
 * client mod lists go through Validator and shader packs through ShaderValidator. The tests
 * compare the failure kinds in the order returned. They also cover which checks each enforcement
 * mode applies, the rules for case and hashes, and how parsing merges, drops or rejects entries.
 * The last tests cover the shader allow-list edits, which report their counts through one-element
 * int arrays.
 */
package com.callelia.rules;

import static com.callelia.rules.ValidationResult.FailureKind.BLACKLISTED;
import static com.callelia.rules.ValidationResult.FailureKind.HASH_MISMATCH;
import static com.callelia.rules.ValidationResult.FailureKind.MISSING_REQUIRED;
import static com.callelia.rules.ValidationResult.FailureKind.SHADERS_REQUIRED_BUT_DISABLED;
import static com.callelia.rules.ValidationResult.FailureKind.UNLISTED;
import static com.callelia.rules.ValidationResult.FailureKind.UNLISTED_SHADER_PACK;
import static com.callelia.rules.ValidationResult.FailureKind.WRONG_VERSION_OPTIONAL;
import static com.callelia.rules.ValidationResult.FailureKind.WRONG_VERSION_REQUIRED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callelia.network.ClientModInfo;
import com.callelia.network.ShaderPackInfo;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the login and live checks rest on. */
class RulesTest {
    /** A rules.json, written with single quotes for readability. */
    private static RuleSet rules(String json) {
        // Every single quote becomes a double quote, so the JSON in these tests must not contain
        // an apostrophe.
        return RulesLoader.parse(new StringReader(json.replace('\'', '"')));
    }

    private static ClientModInfo mod(String id, String version, String hash) {
        return new ClientModInfo(id, version, hash);
    }

    private static List<ValidationResult.FailureKind> kinds(ValidationResult result) {
        return result.failures().stream().map(ValidationResult.Failure::kind).toList();
    }

    private static List<ValidationResult.FailureKind> kinds(RuleSet rs, ClientModInfo... mods) {
        return kinds(Validator.validate(List.of(mods), rs));
    }

    private static List<String> hashes(RuleSet rs) {
        return rs.shaderRules().allowed().stream().map(ShaderRule::sha256).toList();
    }

    @Test
    void requiredModsNeedTheirVersionAndPinnedHash() {
        RuleSet rs = rules("{'mode': 'REQUIRED_ONLY', 'allowUnlisted': true, 'required': ["
                + "{'modid': 'JEI', 'version': '[15,)', 'hashes': ['AA11']}, {'modid': 'jade'}]}");
        // Mod ids match regardless of case. JEI 14.0 is below [15,) and is reported as a wrong
        // version, and the absent jade is reported as missing.
        assertEquals(List.of(WRONG_VERSION_REQUIRED, MISSING_REQUIRED), kinds(rs, mod("JEI", "14.0", "bb")));
        // Hashes match regardless of case: the pinned AA11 accepts aa11 but rejects bb.
        assertEquals(List.of(HASH_MISMATCH), kinds(rs, mod("jei", "15.1", "bb"), mod("Jade", "1", null)));
        ValidationResult noHash = Validator.validate(List.of(mod("jei", "15.1", null), mod("jade", "1", null)), rs);
        assertEquals("<none>", noHash.failures().get(0).actual());
        assertTrue(kinds(rs, mod("jei", "15.1", "aa11"), mod("jade", "1", null)).isEmpty());
    }

    @Test
    void blacklistAndOptionalRulesApplyOnlyWhereTheModeSaysSo() {
        String lists = "'allowUnlisted': true, 'blacklisted': [{'modid': 'xray', 'version': '[2,)'}],"
                + " 'optional': [{'modid': 'jm', 'version': '[5,)'}]}";
        ClientModInfo xray = mod("xray", "2.1", null);
        ClientModInfo oldJm = mod("jm", "4.0", null);
        // BLACKLIST_ONLY flags xray 2.1 because it lies in [2,), and leaves the optional jm 4.0
        // alone.
        assertEquals(List.of(BLACKLISTED), kinds(rules("{'mode': 'BLACKLIST_ONLY'," + lists), xray, oldJm));
        assertTrue(kinds(rules("{'mode': 'BLACKLIST_ONLY'," + lists), mod("xray", "1.9", null)).isEmpty());
        // REQUIRED_ONLY applies neither the blacklist nor optional versions.
        assertTrue(kinds(rules("{'mode': 'REQUIRED_ONLY'," + lists), xray, oldJm).isEmpty());
        assertTrue(kinds(rules("{'mode': 'REQUIRED_AND_OPTIONAL'," + lists), oldJm).isEmpty());
        // Under REQUIRED_AND_OPTIONAL, an optional mod's version is checked only once
        // checkOptionalVersions is true.
        assertEquals(List.of(WRONG_VERSION_OPTIONAL),
                kinds(rules("{'mode': 'REQUIRED_AND_OPTIONAL', 'checkOptionalVersions': true," + lists), oldJm));
    }

    @Test
    void unlistedModsFailOnlyWhenRequiredModsAreCheckedAndNotAllowed() {
        ClientModInfo[] client = {mod("jei", "15", null), mod("Extra", "1", null)};
        String required = "'required': [{'modid': 'jei'}]}";
        ValidationResult strict = Validator.validate(List.of(client), rules("{'mode': 'REQUIRED_ONLY', " + required));
        // REQUIRED_ONLY without allowUnlisted rejects the mod that no list names, and the failure
        // reports its id in lower case.
        assertEquals(List.of(UNLISTED), kinds(strict));
        assertEquals("extra", strict.failures().get(0).modId());
        assertTrue(kinds(rules("{'mode': 'REQUIRED_ONLY', 'allowUnlisted': true, " + required), client).isEmpty());
        // BLACKLIST_ONLY does not look for unlisted mods.
        assertTrue(kinds(rules("{'mode': 'BLACKLIST_ONLY', " + required), client).isEmpty());
    }

    @Test
    void systemModsAreNeverHashCheckedAndOffPassesEverything() {
        RuleSet pinned = new RuleSet(1, EnforcementMode.REQUIRED_ONLY,
                List.of(new RuleEntry("minecraft", null, null, Set.of("aa"))), List.of(), List.of(),
                true, false, false, Set.of(), null, null, 30, null);
        // The minecraft entry pins hash aa and the client sends bb, yet there is no failure.
        assertTrue(kinds(pinned, mod("minecraft", "1.20.1", "bb")).isEmpty());
        // OFF passes a client with no mods at all, even though a mod is required.
        assertTrue(kinds(rules("{'mode': 'OFF', 'required': [{'modid': 'jei'}]}")).isEmpty());
    }

    @Test
    void shaderPacksMustBeListedAndEnabledWhenRequired() {
        List<ShaderPackInfo> packs = List.of(new ShaderPackInfo("A", "aa11"), new ShaderPackInfo("B", "bb22"),
                new ShaderPackInfo("C", null));
        // The three booleans are requireShadersEnabled, allowUnlisted and liveCheckEnabled, in
        // that order. The parse test shows this by matching them against the named JSON fields.
        ShaderRules strict = new ShaderRules(ShaderEnforcementMode.ENFORCE, List.of(new ShaderRule("A", "AA11")),
                true, false, true);
        ValidationResult result = ShaderValidator.validate(packs, "A", false, strict);
        // The disabled-shaders failure is reported under the active pack's name, A. Pack B has an
        // unlisted hash and pack C has no hash, so both count as unlisted, while A matches its
        // upper-case allowed hash.
        assertEquals(List.of(SHADERS_REQUIRED_BUT_DISABLED, UNLISTED_SHADER_PACK, UNLISTED_SHADER_PACK), kinds(result));
        assertEquals(List.of("A", "B", "C"), result.failures().stream().map(ValidationResult.Failure::modId).toList());
        ShaderRules tolerant = new ShaderRules(ShaderEnforcementMode.ENFORCE, List.of(), false, true, true);
        // Not requiring shaders and allowing unlisted packs lets the same input pass.
        assertTrue(ShaderValidator.validate(packs, "A", false, tolerant).pass());
        ShaderRules off = new ShaderRules(ShaderEnforcementMode.OFF, List.of(), true, false, true);
        // OFF passes whatever packs are sent.
        assertTrue(ShaderValidator.validate(packs, "", false, off).pass());
    }

    @Test
    void everyRulesFieldIsReadAndWrittenBack() {
        RuleSet rs = rules("{'mode': 'WARN', 'required': ["
                + "{'modid': 'jei', 'version': '[15.2,)', 'reason': 'recipes', 'hashes': ['AA11']},"
                + " {'modid': 'forge', 'version': '[47,)', 'hashes': ['cc33']}],"
                + " 'blacklisted': [{'modid': 'xray', 'version': '*'}], 'optional': [{'modid': 'jm', 'version': '[5,6)'}],"
                + " 'allowUnlisted': true, 'checkOptionalVersions': true, 'exemptOps': true, 'exemptPlayers': ['Steve'],"
                + " 'kickHeader': 'Top', 'kickFooter': 'Bottom', 'auditRetentionDays': 7,"
                + " 'shaders': {'mode': 'ENFORCE', 'allowUnlisted': true, 'requireShadersEnabled': false,"
                + " 'liveCheckEnabled': false, 'allowed': [{'name': 'A', 'sha256': 'AA11', 'reason': 'r'}, {'name': 'B'}]}}");
        assertEquals(EnforcementMode.WARN, rs.mode());
        RuleEntry jei = rs.required().get(0);
        // The reason and the range text are kept as written, and hashes are stored in lower case.
        assertEquals(List.of("[15.2,)", "recipes", Set.of("aa11")), List.of(jei.versionDisplay(), jei.reason(), jei.hashes()));
        // The forge entry's pinned hash is dropped when it is parsed.
        assertEquals(Set.of(), rs.required().get(1).hashes());
        assertTrue(rs.blacklisted().get(0).matchesAnyVersion());
        assertEquals("[5,6)", rs.optional().get(0).versionDisplay());
        // Exempt player names match after trimming and regardless of case.
        assertTrue(rs.allowUnlisted() && rs.checkOptionalVersions() && rs.exemptOps() && rs.isPlayerExempt(" STEVE"));
        assertEquals(List.of("Top", "Bottom", 7), List.of(rs.kickHeader(), rs.kickFooter(), rs.auditRetentionDays()));
        // The allowed entry named B has no sha256, so it is dropped.
        assertEquals(new ShaderRules(ShaderEnforcementMode.ENFORCE, List.of(new ShaderRule("A", "aa11", "r")),
                false, true, false), rs.shaderRules());
        // Writing the rules back to JSON and parsing them again gives an equal rule set.
        assertEquals(rs, RulesLoader.parse(new StringReader(RulesLoader.toJson(rs))));

        // An empty shaders object gives the defaults: mode OFF, no allowed packs, shaders
        // required, unlisted packs refused, live check on.
        assertEquals(new ShaderRules(ShaderEnforcementMode.OFF, List.of(), true, false, true),
                rules("{'shaders': {}}").shaderRules());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> rules("{'required': [{'modid': 'jei', 'version': '[1.0'}]}"));
        // A version range that is not closed is rejected, and the error message quotes the mod id.
        assertTrue(e.getMessage().contains("'jei'"), e.getMessage());
    }

    @Test
    void duplicateEntriesForOneModMerge() {
        RuleSet rs = rules("{'required': [{'modid': 'jei', 'version': '[15,)', 'hashes': ['aa']},"
                + " {'modid': 'JEI', 'version': '[1,)', 'reason': 'second', 'hashes': ['bb']}]}");
        assertEquals(1, rs.required().size());
        RuleEntry jei = rs.required().get(0);
        // The two entries, differing only in case, merge into one. It keeps the first entry's
        // range, takes the later reason and holds the union of both hash sets.
        assertEquals(List.of("[15,)", "second", Set.of("aa", "bb")), List.of(jei.versionDisplay(), jei.reason(), jei.hashes()));
    }

    @Test
    void allowlistParsingKeepsOnlyUsableEntries() {
        // Unparseable JSON and a top-level array both give no provider.
        assertTrue(AllowlistProvider.parse(new StringReader("{ broken"), "packs").isEmpty());
        assertTrue(AllowlistProvider.parse(new StringReader("[]"), "packs").isEmpty());
        AllowlistProvider provider = AllowlistProvider.parse(new StringReader(
                "{\"shaders\": [{\"name\": \"A\", \"sha256\": \"AA\"}, {\"name\": \"B\"}, {\"sha256\": \" \"}, 7]}"),
                "packs").orElseThrow();
        // Only entries with a name and a non-blank sha256 survive, and the hash is lower-cased.
        // The name-only entry, the blank-hash entry and the bare number are skipped.
        assertEquals(List.of(new ShaderRule("A", "aa")), provider.shaders());
        assertEquals("packs", provider.providedBy());
    }

    @Test
    void shaderEditsCountWhatTheyChangeAndKeepTheRest() {
        RuleSet rs = RuleSet.empty().withShaderRules(new ShaderRules(ShaderEnforcementMode.ENFORCE, List.of(
                new ShaderRule("Pack", "aa"), new ShaderRule("pack", "bb"), new ShaderRule("Other", "cc")), true, false, false));
        int[] removed = new int[1];
        // Name matching trims the name and ignores case, so " PACK " removes both Pack and pack
        // and leaves only cc.
        assertEquals(List.of("cc"), hashes(ShaderRuleEdits.withShaderRemovedByName(rs, " PACK ", removed)));
        assertEquals(2, removed[0]);
        // Nothing matches dd, so the same instance comes back and the counter is reset to 0.
        assertSame(rs, ShaderRuleEdits.withShaderRemovedByHash(rs, "dd", removed));
        assertEquals(0, removed[0]);
        assertEquals(List.of("aa", "cc"), hashes(ShaderRuleEdits.withShaderRemovedByHash(rs, "BB", removed)));
        assertEquals(1, removed[0]);

        int[] imported = new int[1];
        int[] alreadyPresent = new int[1];
        // Starting from aa, bb and cc, the first provider adds dd and finds aa present. The second
        // finds dd present and adds ee. That gives 2 imported and 2 already present, with new
        // hashes appended in order.
        RuleSet next = ShaderRuleEdits.withShadersImported(rs, List.of(
                new AllowlistProvider("p1", 1, null, List.of(new ShaderRule("x", "aa"), new ShaderRule("y", "dd"))),
                new AllowlistProvider("p2", 1, null, List.of(new ShaderRule("z", "dd"), new ShaderRule("w", "ee")))),
                imported, alreadyPresent);
        assertEquals(List.of("aa", "bb", "cc", "dd", "ee"), hashes(next));
        assertEquals(List.of(2, 2), List.of(imported[0], alreadyPresent[0]));
        // Importing keeps the liveCheckEnabled value of the rules it started from.
        assertFalse(next.shaderRules().liveCheckEnabled());
    }
}

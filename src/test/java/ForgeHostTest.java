/*
 * Runs a ForgeHost through the text commands it accepts: join, leave, tick, store and the callelia
 * admin commands. Each test works in a fresh temporary game directory and captures everything the
 * host prints. Tests set rules by writing config/callelia/rules.json. They then check the printed
 * text, the rules file and its .bak copy, and the day's audit log. Shader tests also write a pack
 * folder under shaderpacks/ and a properties file that names it and switches shaders on. Mod lists
 * come from ModList.mod entries, and some of them carry a one-entry jar that serves as an
 * allow-list provider.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callelia.network.ClientModInfo;
import com.callelia.rules.EnforcementMode;
import com.callelia.server.AuditLog;
import com.callelia.server.ClientModStore;
import com.callelia.server.RulesService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.core.UUIDUtil;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs the example host runs, through the mod's classes as the host joins them. */
class ForgeHostTest {
    /**
     * JUnit makes a new directory for each test, so rules, packs and audit files from one test
     * never reach another.
     */
    @TempDir
    Path gameDir;

    /**
     * The host writes all player and console output here. It is one buffer for the whole test and
     * is emptied by run before each batch of commands.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private ForgeHost start(List<IModInfo> mods) {
        // The print stream flushes on every line, so the buffer already holds all output when run
        // reads it.
        return new ForgeHost(gameDir, mods, null, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    private String run(ForgeHost host, String... lines) {
        // Clearing the buffer first makes the returned text hold only these commands' output, so
        // earlier joins or ticks cannot satisfy a later contains or count check.
        printed.reset();
        for (String line : lines) host.handle(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    private void rules(String json) throws IOException {
        // The loginAcceptsThenKicks test writes rules after the host has started, and the next
        // join already follows them.
        Files.createDirectories(gameDir.resolve("config/callelia"));
        Files.writeString(gameDir.resolve("config/callelia/rules.json"), json);
    }

    /** An unlisted folder pack in shaderpacks/, selected and enabled in Oculus's config. */
    private void shaderPack() throws IOException {
        // A folder only counts as a pack when it has a shaders subfolder, which is why a fragment
        // shader file goes inside it.
        Files.createDirectories(gameDir.resolve("shaderpacks/MyPack/shaders"));
        Files.writeString(gameDir.resolve("shaderpacks/MyPack/shaders/final.fsh"), "void main() {}");
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/oculus.properties"), "shaderPack=MyPack\nenableShaders=true\n");
    }

    /**
     * Builds a jar with exactly one entry. The tests place a callelia-allowlist.json under
     * assets/<modid>/ so the mod with that id acts as a shader allow-list provider.
     */
    static Path jar(Path dir, String name, String entry, String content) throws IOException {
        Path jar = dir.resolve(name);
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    private String audit() throws IOException {
        // Reads the audit file for the current day, so a result recorded by a join in this test
        // shows up here.
        return Files.readString(AuditLog.currentAuditPath());
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts.
        // For example, "x[to c]y[to c]" split on "[to c]" gives three pieces, which makes a count
        // of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void loginAcceptsThenKicksWithTheKickScreen() throws IOException {
        // With no rules file and no mods, the join passes and leaves a PASS audit line.
        ForgeHost host = start(List.of());
        assertTrue(run(host, "join alice").contains("alice joined the game"));
        assertTrue(audit().contains("PASS player=alice"));

        // The player has no mod with the required id, so the kick screen shows the expected range
        // against "not installed" and the join message never appears.
        rules("{\"mode\": \"REQUIRED_ONLY\", \"required\": [{\"modid\": \"jei\", \"version\": \"[15.2,)\"}]}");
        String out = run(host, "join bob");
        assertTrue(out.contains("bob was kicked: "), out);
        assertTrue(out.contains("Expected: jei - [15.2,)    Found: not installed"), out);
        assertFalse(out.contains("bob joined the game"));
        assertTrue(audit().contains("FAIL player=bob"));
    }

    @Test
    void playPhaseModListReachesTheServer() {
        ForgeHost host = start(List.of(ModList.mod("jei", "15.2.0", null)));
        run(host, "join alice");
        UUID alice = UUIDUtil.createOfflinePlayerUUID("alice");
        // The join already stored this player's list. Removing it proves the later entry comes
        // from the client event alone.
        ClientModStore.remove(alice);

        // Posting the client login event has to send the client's mod list to the server, which
        // stores it under the offline-mode UUID made from the name.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        List<ClientModInfo> mods = ClientModStore.get(alice);
        assertNotNull(mods);
        assertTrue(mods.contains(new ClientModInfo("jei", "15.2.0", null)), mods.toString());
    }

    @Test
    void liveShaderCheckRunsEvery200Ticks() throws IOException {
        shaderPack();
        rules("{\"shaders\": {\"mode\": \"WARN\"}}");
        ForgeHost host = start(List.of(ModList.mod("oculus", "1.6.9", null)));
        assertTrue(run(host, "join carol").contains("carol joined the game"));

        // The first tick after the join brings one shader-change notice. The next 199 ticks bring
        // nothing, and one more tick, 200 after the first check, brings the next notice.
        assertEquals(1, count(run(host, "tick 1"), "[to carol] [Mod Verifier] Your shader state changed"));
        assertEquals(0, count(run(host, "tick 199"), "[to carol]"));
        assertEquals(1, count(run(host, "tick 1"), "[to carol]"));
        // In WARN mode the live check writes a WARN audit line that names the unlisted pack, and
        // the player stays connected.
        assertTrue(audit().contains("WARN player=carol uuid=" + UUIDUtil.createOfflinePlayerUUID("carol")));
        assertTrue(audit().contains("live-shader: UNLISTED_SHADER_PACK(MyPack)"));
    }

    @Test
    void loginReportMovesToThePlayerAndGoesAtLogout() throws IOException {
        shaderPack();
        ForgeHost host = start(List.of(ModList.mod("oculus", "1.6.9", null)));
        String out = run(host, "join alice", "store alice");
        // The stored report lists the minecraft, forge and callelia mods ahead of the single mod
        // given to start, followed by the active pack and a line for each pack found.
        assertTrue(out.contains("store: 4 mods: minecraft, forge, callelia, oculus"), out);
        assertTrue(out.contains("store: shaders active=MyPack enabled=true"), out);
        assertTrue(out.contains("store:   MyPack "), out);

        // After the player leaves, the stored login report for that name is gone.
        assertTrue(run(host, "leave", "store alice").contains("store: nothing for alice"));
    }

    @Test
    void providerKeepsLiveChecksOff(@TempDir Path mods) throws IOException {
        shaderPack();
        // The rules file turns live checks off while a provider supplies allowed hashes. The test
        // checks that adding the provider leaves that setting alone.
        rules("{\"shaders\": {\"mode\": \"WARN\", \"liveCheckEnabled\": false}}");
        Path pack = jar(mods, "packs.jar", "assets/packs/callelia-allowlist.json",
                "{\"shaders\": [{\"name\": \"Other\", \"sha256\": \"abc123\"}]}");
        ForgeHost host = start(List.of(ModList.mod("oculus", "1.6.9", null), ModList.mod("packs", "1.0", pack)));

        // The jar for the packs mod is found as exactly one provider.
        assertEquals(1, RulesService.providers().size());
        assertFalse(RulesService.effective().shaderRules().liveCheckEnabled());
        // Even a full 200 ticks after the join, no live-check message reaches the player.
        assertFalse(run(host, "join carol", "tick 200").contains("[to carol]"));
    }

    @Test
    void requiredAndOptionalRejectsBlacklistedMods() throws IOException {
        // allowUnlisted lets other mods through, but a version of "*" still rejects the
        // blacklisted mod at any version in this mode.
        rules("{\"mode\": \"REQUIRED_AND_OPTIONAL\", \"allowUnlisted\": true,"
                + " \"blacklisted\": [{\"modid\": \"xray\", \"version\": \"*\"}]}");
        ForgeHost host = start(List.of(ModList.mod("xray", "2.0", null)));
        String out = run(host, "join dave");
        assertTrue(out.contains("dave was kicked: "), out);
        assertTrue(out.contains("xray is not allowed on this server"), out);
    }

    private String rulesOnDisk() throws IOException {
        String json = Files.readString(gameDir.resolve("config/callelia/rules.json"));
        // Each save is expected to write the same text to rules.json and rules.json.bak, and every
        // call to this helper checks that.
        assertEquals(json, Files.readString(gameDir.resolve("config/callelia/rules.json.bak")));
        return json;
    }

    @Test
    void reloadCommandPicksUpHandEditsAndReportsFailures() throws IOException {
        ForgeHost host = start(List.of());
        rules("{\"mode\": \"BLACKLIST_ONLY\", \"shaders\": {\"mode\": \"WARN\"}}");
        assertTrue(run(host, "callelia reload").contains("rules reloaded (mode=BLACKLIST_ONLY, shaders=WARN)"));
        assertEquals(EnforcementMode.BLACKLIST_ONLY, RulesService.get().mode());

        rules("{ broken");
        // Deleting the backup leaves the broken file with nothing to fall back on. The reload then
        // has to fail and keep the BLACKLIST_ONLY rules it already had.
        Files.delete(gameDir.resolve("config/callelia/rules.json.bak"));
        // A leading slash is accepted the same as the bare command.
        assertTrue(run(host, "/callelia reload").contains("Mod Verifier: reload failed: "));
        assertEquals(EnforcementMode.BLACKLIST_ONLY, RulesService.get().mode());
    }

    @Test
    void settingCommandsSaveAndRefuseUnknownModes() throws IOException {
        ForgeHost host = start(List.of());
        assertTrue(run(host, "callelia shaders mode ENFORCE", "callelia shaders liveCheck false")
                .contains("shader mode set to ENFORCE"));
        String saved = rulesOnDisk();
        assertTrue(saved.contains("\"mode\": \"ENFORCE\"") && saved.contains("\"liveCheckEnabled\": false"), saved);

        // An unknown mode gets an error message, and the saved file stays exactly as it was.
        assertTrue(run(host, "callelia shaders mode BOGUS").contains("unknown shader mode 'BOGUS'"));
        assertEquals(saved, rulesOnDisk());
    }

    @Test
    void addAndRemoveCommandsEditTheAllowList() throws IOException {
        ForgeHost host = start(List.of());
        // The hash is stored in lower case. Everything after it on the line, spaces included,
        // becomes the display name.
        run(host, "callelia shaders add ABC123 My Pack");
        assertEquals("My Pack", RulesService.get().shaderRules().findByHash("abc123").displayName());
        assertTrue(rulesOnDisk().contains("\"sha256\": \"abc123\""));

        // Removing by a name that matches nothing reports it and changes nothing. The next removal
        // then finds the one entry by its full name, space included.
        assertTrue(run(host, "callelia shaders remove name nothing").contains("no allowed shader pack matches"));
        assertTrue(run(host, "callelia shaders remove name My Pack").contains("removed 1 shader pack(s) by name"));
        assertFalse(rulesOnDisk().contains("abc123"));
    }

    @Test
    void importCommandBringsInProviderHashesOnce(@TempDir Path mods) throws IOException {
        Path pack = jar(mods, "packs.jar", "assets/packs/callelia-allowlist.json",
                "{\"shaders\": [{\"name\": \"A\", \"sha256\": \"aa11\"}, {\"name\": \"B\", \"sha256\": \"bb22\"}]}");
        ForgeHost host = start(List.of(ModList.mod("packs", "1.0", pack)));
        // Both provider hashes are new the first time. Running the import again finds both already
        // present and adds none.
        assertTrue(run(host, "callelia shaders import").contains("imported 2 shader hash(es), 0 already present"));
        assertTrue(rulesOnDisk().contains("bb22"));
        assertTrue(run(host, "callelia shaders import").contains("imported 0 shader hash(es), 2 already present"));
    }
}

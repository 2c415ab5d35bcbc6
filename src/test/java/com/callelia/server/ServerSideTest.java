/*
 * Checks the server's failure and edge paths, each in a fresh game directory. Rules that fail to
 * load at start, with no backup, switch checks off. Audit lines fill in placeholders for missing
 * values, and pruning deletes only dated audit files past the retention window. The login
 * validator builds the kick screen from the rules on disk, or lets the player in and records an
 * ERROR when the check itself throws. The admin command refuses sources below operator level.
 */
package com.callelia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callelia.network.ClientModInfo;
import com.callelia.rules.EnforcementMode;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's error paths: rules without a backup, audit lines and pruning, the login check. */
class ServerSideTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void paths() {
        FMLPaths.loadAbsolutePaths(gameDir);
    }

    private static void writeRules(String json) throws IOException {
        Files.createDirectories(RulesService.rulesPath().getParent());
        // Single quotes become double quotes here as well, so the test JSON must not contain
        // apostrophes.
        Files.writeString(RulesService.rulesPath(), json.replace('\'', '"'));
    }

    /** A client connection in the login phase, as an offline-mode server sees it. */
    private static Connection loggingIn(String name) {
        // No channel stands behind this connection, and sent packets are discarded. The test then
        // reads the disconnect reason and connected state directly from it.
        Connection connection = new Connection(null, packet -> {});
        new ServerLoginPacketListenerImpl(connection, new GameProfile(null, name));
        return connection;
    }

    @Test
    void brokenRulesWithoutBackupTurnChecksOffAtStart() throws IOException {
        writeRules("{'mode': 'REQUIRED_ONLY'}");
        // This first successful start also writes the backup that the next step deletes.
        RulesService.initOnServerStart();
        assertEquals(EnforcementMode.REQUIRED_ONLY, RulesService.get().mode());

        Files.delete(RulesService.backupPath());
        writeRules("{'mode': 'REQUIRED_ONLY', 'required': [{'modid': 'jei', 'version': '[1'}]}");
        // The range is not closed and no backup exists, so the start falls back to mode OFF
        // instead of keeping REQUIRED_ONLY.
        RulesService.initOnServerStart();
        assertEquals(EnforcementMode.OFF, RulesService.get().mode());
    }

    @Test
    void auditLinesAndPruning() throws IOException {
        AuditLog.record(AuditLog.Outcome.ERROR, "", null, null, -1, null, "", " ");
        String line = Files.readString(AuditLog.currentAuditPath());
        // An empty player name is written as <unknown>, and null or blank values as "-". The count
        // of -1 is written unchanged.
        assertTrue(line.endsWith(" ERROR player=<unknown> uuid=- ip=- loader=- mods=-1 mode=-\n"), line);

        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Path expired = AuditLog.auditPathFor(today.minusDays(31));
        List<Path> kept = List.of(AuditLog.auditPathFor(today.minusDays(30)),
                AuditLog.auditDir().resolve("audit-notes.log"), AuditLog.auditDir().resolve("other-2000-01-01.log"));
        Files.writeString(expired, "old");
        for (Path file : kept) Files.writeString(file, "keep");
        // With 30 days kept, only the file dated 31 days back is deleted. The one dated 30 days
        // back stays, and so do files whose names do not follow the dated audit pattern.
        AuditLog.prune(30);
        assertFalse(Files.exists(expired));
        assertTrue(kept.stream().allMatch(Files::exists));
    }

    @Test
    void kickScreenListsEachModOnceWithTheCustomTexts() throws IOException {
        writeRules("{'mode': 'REQUIRED_AND_OPTIONAL', 'allowUnlisted': true, 'checkOptionalVersions': true,"
                + " 'kickHeader': 'Top', 'kickFooter': 'Bottom', 'required': [{'modid': 'jade', 'hashes': ['aa']}],"
                + " 'optional': [{'modid': 'jm', 'version': '[5,)', 'hashes': ['aa']}]}");
        Connection connection = loggingIn("eve");
        LoginValidator.validateAndStore(connection,
                List.of(new ClientModInfo("jade", "1", "bb"), new ClientModInfo("jm", "4.0", "bb")),
                "Forge", List.of(), "", false);
        String screen = connection.getDisconnectedReason().getString();
        // jm fails both its version range and its pinned hash, yet it appears once, on its version
        // line. jade appears on a hash error line, and the custom header and footer wrap the list
        // before the time stamp.
        assertTrue(screen.startsWith("Top\n\nExpected: jm - [5,)    Found: jm - 4.0"
                + "\n\nHash error: jade - please reinstall\n\nBottom\n\n(time: "), screen);
    }

    @Test
    void anErrorDuringTheCheckLetsThePlayerIn() throws IOException {
        writeRules("{'mode': 'REQUIRED_ONLY'}");
        Connection connection = loggingIn("fay");
        // A mod with a null id makes the check fail inside the validator. The player still stays
        // connected, and the attempt is audited as ERROR.
        LoginValidator.validateAndStore(connection, List.of(new ClientModInfo(null, "1")), "Forge", List.of(), "", false);
        assertTrue(connection.isConnected());
        assertTrue(Files.readString(AuditLog.currentAuditPath()).contains(" ERROR player=fay "));
    }

    @Test
    void commandsAreForOperatorsOnly() throws Exception {
        writeRules("{'mode': 'WARN'}");
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        CalleLiaCommands.register(dispatcher);
        List<String> feedback = new ArrayList<>();
        // At permission level 0 the command cannot be parsed and no feedback is sent.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("callelia reload",
                new CommandSourceStack(0, message -> feedback.add(message.getString()))));
        assertEquals(List.of(), feedback);
        // Level 2 is enough to run the reload. The feedback reports the rules file's WARN mode and
        // the shader mode, which is OFF by default.
        dispatcher.execute("callelia reload", new CommandSourceStack(2, message -> feedback.add(message.getString())));
        assertEquals(List.of("Mod Verifier: rules reloaded (mode=WARN, shaders=OFF)"), feedback);
    }
}

/*
 * Runs the server-start sequence twice in one game directory: the mod is constructed, then the
 * server-about-to-start hook fires. The first start has no rules, so it writes the default JSON to
 * both rules.json and its backup, creates the audit folder and loads mode OFF. The second start
 * finds rules.json unreadable and loads the backup's mode instead.
 */
package com.callelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callelia.rules.EnforcementMode;
import com.callelia.rules.RulesLoader;
import com.callelia.server.RulesService;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server-start job: Forge constructs the mod, then posts ServerAboutToStartEvent. */
class ServerStartTest {
    @Test
    void writesDefaultRulesThenFallsBackToTheBackup(@TempDir Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        new CalleLia();
        ServerLifecycleHooks.handleServerAboutToStart(new MinecraftServer());

        Path dir = gameDir.resolve("config/callelia");
        assertEquals(RulesLoader.defaultJson(), Files.readString(dir.resolve("rules.json")));
        assertEquals(RulesLoader.defaultJson(), Files.readString(dir.resolve("rules.json.bak")));
        assertTrue(Files.isDirectory(dir.resolve("audit")));
        assertEquals(EnforcementMode.OFF, RulesService.get().mode());

        // Writing a valid backup before breaking the main file shows that the fallback reads the
        // backup's content and not the defaults.
        Files.writeString(dir.resolve("rules.json.bak"), "{\"mode\": \"REQUIRED_ONLY\"}");
        Files.writeString(dir.resolve("rules.json"), "{ not json");
        ServerLifecycleHooks.handleServerAboutToStart(new MinecraftServer());
        assertEquals(EnforcementMode.REQUIRED_ONLY, RulesService.get().mode());
    }
}

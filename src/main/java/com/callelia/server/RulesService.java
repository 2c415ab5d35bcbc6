/*
 * Keeps the live rule set and the installed allowlist providers in two atomic references, and
 * keeps rules.json under the config directory in step with them. After each successful load,
 * default write or save, the primary file is copied to rules.json.bak. Startup and reload read the
 * file, write a default if it is missing, fall back to the backup when loading fails, and then
 * rescan providers. effective() layers the providers' shader entries onto the current rules
 * without changing the stored copy, and update() is the path for changes made in code.
 */
package com.callelia.server;

import com.callelia.rules.AllowlistProvider;
import com.callelia.rules.AllowlistProviderScanner;
import com.callelia.rules.RuleSet;
import com.callelia.rules.RulesLoader;
import com.callelia.rules.ShaderRule;
import com.callelia.rules.ShaderRules;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Owns the in-memory {@link RuleSet} and the on-disk rules.json.
 *
 * <p>Thread-safety: {@link #get()} reads an atomic reference. Mutations replace the reference.
 */
public final class RulesService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Starts as RuleSet.empty() so get() has a value before initOnServerStart runs.
     */
    private static final AtomicReference<RuleSet> CURRENT = new AtomicReference<>(RuleSet.empty());
    /**
     * Replaced as a whole by scanProviders and empty until the first scan.
     */
    private static final AtomicReference<List<AllowlistProvider>> PROVIDERS =
            new AtomicReference<>(List.of());

    private RulesService() {}

    public static Path rulesPath() {
        // Both files sit in a callelia folder under the Forge config directory.
        return FMLPaths.CONFIGDIR.get().resolve("callelia").resolve("rules.json");
    }

    public static Path backupPath() {
        return FMLPaths.CONFIGDIR.get().resolve("callelia").resolve("rules.json.bak");
    }

    public static RuleSet get() {
        return CURRENT.get();
    }

    /**
     * Snapshot of installed {@link AllowlistProvider}s. Refreshed by
     * {@link #scanProviders()} on server start and {@link #reload()}.
     */
    public static List<AllowlistProvider> providers() {
        return PROVIDERS.get();
    }

    /**
     * Effective rule set for validation &mdash; the on-disk rules with all providers' shader
     * allowlist entries appended.
     */
    public static RuleSet effective() {
        // The merge is rebuilt on each call rather than cached, so a change to either reference
        // takes effect immediately.
        return mergeProviders(CURRENT.get(), PROVIDERS.get());
    }

    /** Attempt to load rules.json. On missing file: write the default. On load failure: try backup. */
    public static void initOnServerStart() {
        Path path = rulesPath();
        try {
            if (!Files.exists(path)) {
                RulesLoader.writeDefault(path);
                LOGGER.info("Mod Verifier: created default rules file at {}", path);
                // After writing the default, the live rules are set to empty rather than parsed
                // from the new file.
                CURRENT.set(RuleSet.empty());
                writeBackup(path);
            } else {
                CURRENT.set(RulesLoader.load(path));
                LOGGER.info("Mod Verifier: loaded rules from {} (mode={})", path, CURRENT.get().mode());
                writeBackup(path);
            }
        } catch (IOException | RuntimeException e) {
            // Any load failure, whether I/O or parse, tries the backup; if that fails too, the
            // rules reset to empty, which the log reports as OFF.
            LOGGER.error("Mod Verifier: failed to load rules from {}, attempting backup", path, e);
            if (!loadFromBackup()) {
                LOGGER.error("Mod Verifier: no usable backup, falling back to OFF");
                CURRENT.set(RuleSet.empty());
            }
        }
        // Providers are rescanned on every path, including the fallbacks.
        scanProviders();
    }

    /** Reload from disk. A malformed file falls back to the backup; otherwise the error is rethrown. */
    public static RuleSet reload() throws IOException {
        Path path = rulesPath();
        if (!Files.exists(path)) {
            RulesLoader.writeDefault(path);
            CURRENT.set(RuleSet.empty());
            writeBackup(path);
            scanProviders();
            return CURRENT.get();
        }
        try {
            RuleSet rs = RulesLoader.load(path);
            CURRENT.set(rs);
            writeBackup(path);
            scanProviders();
            return rs;
        } catch (RuntimeException e) {
            LOGGER.error("Mod Verifier: rules.json is malformed ({}), trying backup", e.getMessage());
            if (loadFromBackup()) {
                scanProviders();
                return CURRENT.get();
            }
            // loadFromBackup changes CURRENT only on success, so a rethrow leaves the previous
            // rules live.
            throw e;
        }
    }

    public static void scanProviders() {
        try {
            PROVIDERS.set(AllowlistProviderScanner.scan());
        } catch (RuntimeException e) {
            LOGGER.warn("Mod Verifier: provider scan failed: {}", e.getMessage());
            // A failed scan clears the provider list rather than keeping the old one.
            PROVIDERS.set(List.of());
        }
    }

    /**
     * Appends each provider's shaders after the base allowlist, in provider order, and copies
     * every other field from base; with no providers, base itself is returned. For example, two
     * base packs plus providers adding one and three give six entries, with duplicates kept.
     */
    static RuleSet mergeProviders(RuleSet base, List<AllowlistProvider> providers) {
        if (providers == null || providers.isEmpty()) return base;
        ShaderRules baseShaders = base.shaderRules();
        List<ShaderRule> merged = new ArrayList<>(baseShaders.allowed());
        for (AllowlistProvider p : providers) {
            merged.addAll(p.shaders());
        }
        ShaderRules nextShaders = new ShaderRules(
                baseShaders.mode(), merged, baseShaders.requireShadersEnabled(), baseShaders.allowUnlisted(),
                baseShaders.liveCheckEnabled());
        return new RuleSet(
                base.schemaVersion(),
                base.mode(),
                base.required(),
                base.blacklisted(),
                base.optional(),
                base.allowUnlisted(),
                base.checkOptionalVersions(),
                base.exemptOps(),
                base.exemptPlayers(),
                base.kickHeader(),
                base.kickFooter(),
                base.auditRetentionDays(),
                nextShaders);
    }

    /** Apply a mutation, persist it, swap in the live snapshot. */
    public static RuleSet update(UnaryOperator<RuleSet> mutator) throws IOException {
        RuleSet next = mutator.apply(CURRENT.get());
        // The file is saved before CURRENT is swapped, so a failed save throws and leaves the live
        // rules untouched; the backup is refreshed last.
        RulesLoader.save(next, rulesPath());
        CURRENT.set(next);
        writeBackup(rulesPath());
        return next;
    }

    /**
     * Creates the folder if needed and overwrites any old backup. Failures are only logged, so a
     * backup problem never fails a load or save.
     */
    private static void writeBackup(Path source) {
        Path backup = backupPath();
        try {
            Path parent = backup.getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.copy(source, backup, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warn("Mod Verifier: failed to write rules.json.bak at {}: {}", backup, e.getMessage());
        }
    }

    /**
     * Returns false without touching CURRENT when the backup is missing or fails to load. On
     * success the backup's rules become live, but the primary file is left as it is.
     */
    private static boolean loadFromBackup() {
        Path backup = backupPath();
        if (!Files.exists(backup)) return false;
        try {
            RuleSet rs = RulesLoader.load(backup);
            CURRENT.set(rs);
            LOGGER.warn("Mod Verifier: loaded rules from backup {} — primary file needs manual repair", backup);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Mod Verifier: backup at {} is also unusable: {}", backup, e.getMessage());
            return false;
        }
    }
}

package com.callelia.rules;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import org.slf4j.Logger;

/**
 * Discovers {@value AllowlistProvider#RESOURCE_PATH} resources shipped inside
 * loaded mod JARs. Each one provides hash-pinned shader entries.
 *
 * <p>Path convention: {@code assets/<provider-modid>/callelia-allowlist.json}.
 *
 * <p>We never throw if a particular resource is missing or malformed; the rest
 * of the verifier must keep working even when one mod shipped something odd.
 */
public final class AllowlistProviderScanner {

    private static final Logger LOGGER = LogUtils.getLogger();

    private AllowlistProviderScanner() {}

    /**
     * Walks the loaded mod list and returns every successfully parsed provider.
     * Skips the Mod Verifier jar itself and system mods. The result is built
     * fresh from the mod resources on every call.
     */
    public static List<AllowlistProvider> scan() {
        // A null ModList yields an empty result rather than an error.
        ModList list = ModList.get();
        if (list == null) return List.of();

        List<AllowlistProvider> out = new ArrayList<>();
        for (IModInfo info : list.getMods()) {
            String modId = info.getModId();
            if (modId == null) continue;
            // Mod Verifier's own namespace is matched case-insensitively so it never allow-lists
            // itself.
            if (modId.equalsIgnoreCase("callelia")) continue;
            if (SystemMods.is(modId)) continue;

            AllowlistProvider provider = readFrom(info);
            if (provider != null) {
                out.add(provider);
            }
        }

        // Nothing is logged when no provider is found. Otherwise a summary line is followed by one
        // line per provider.
        if (!out.isEmpty()) {
            int total = 0;
            for (AllowlistProvider p : out) total += p.shaders().size();
            LOGGER.info("Mod Verifier: discovered {} allow-list provider(s) contributing {} shader hash(es)",
                    out.size(), total);
            for (AllowlistProvider p : out) {
                LOGGER.info("  - {} ({} shader hash(es))", p.sourceModId(), p.shaders().size());
            }
        }
        // Callers get an unmodifiable list.
        return List.copyOf(out);
    }

    private static AllowlistProvider readFrom(IModInfo info) {
        Path resource = locateResource(info);
        // An absent resource means "no provider" and is not logged.
        if (resource == null || !Files.isRegularFile(resource)) return null;
        // Files.newBufferedReader decodes UTF-8 and is closed by try-with-resources. Read errors
        // raised inside Gson come back as RuntimeExceptions handled by parse, so this catch mainly
        // sees open failures.
        try (Reader reader = Files.newBufferedReader(resource)) {
            Optional<AllowlistProvider> parsed = AllowlistProvider.parse(reader, info.getModId());
            return parsed.orElse(null);
        } catch (IOException e) {
            LOGGER.warn("Mod Verifier: failed to read allow-list resource for mod '{}' at {}: {}",
                    info.getModId(), resource, e.getMessage());
            return null;
        }
    }

    private static Path locateResource(IModInfo info) {
        // Throwable is caught so any failure from the loader API only skips this one mod.
        try {
            IModFileInfo fileInfo = info.getOwningFile();
            if (fileInfo == null) return null;
            IModFile file = fileInfo.getFile();
            if (file == null) return null;
            // Resolves assets/<modid>/callelia-allowlist.json inside the mod's own file.
            return file.findResource("assets", info.getModId(), AllowlistProvider.RESOURCE_PATH);
        } catch (Throwable t) {
            LOGGER.warn("Mod Verifier: could not resolve allow-list resource for mod '{}': {}",
                    info.getModId(), t.getMessage());
            return null;
        }
    }
}

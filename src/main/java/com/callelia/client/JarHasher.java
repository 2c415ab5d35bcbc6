package com.callelia.client;

import com.callelia.rules.SystemMods;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import org.slf4j.Logger;

/**
 * Computes + caches the SHA-256 hex digest of a mod's jar file.
 *
 * <p>Caching is keyed by {@code (absolutePath, sizeBytes, mtimeMillis)} so a
 * mod that's been updated in-place (different bytes → different size or
 * mtime) automatically gets rehashed. Two mods pointing at the same file
 * share the cache entry.
 *
 * <p>Returns {@code null} for system mods (see {@link SystemMods}), which are
 * not hashed.
 *
 * <p>Errors during hashing are logged at WARN and return {@code null}; the
 * mod still participates in the protocol, just without integrity data.
 */
public final class JarHasher {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Entries are never removed, so every distinct path/size/mtime combination keeps one entry for
     * the life of the process.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private JarHasher() {}

    /** Hash the jar backing {@code info}, or null if it shouldn't be hashed. */
    public static String forMod(IModInfo info) {
        if (info == null) return null;
        // System mods are not hashed.
        if (SystemMods.is(info.getModId())) return null;
        try {
            IModFileInfo fileInfo = info.getOwningFile();
            if (fileInfo == null || fileInfo.getFile() == null) return null;
            Path jar = fileInfo.getFile().getFilePath();
            return sha256(jar);
        } catch (Throwable t) {
            // Defensive catch keeps a broken mod entry from breaking the handshake.
            LOGGER.warn("Mod Verifier: failed to resolve jar for mod {}: {}", info.getModId(), t.getMessage());
            return null;
        }
    }

    /** SHA-256 of an arbitrary path, cached. Returns null on I/O failure. */
    public static String sha256(Path jar) {
        if (jar == null) return null;
        try {
            long size = Files.size(jar);
            long mtime = Files.getLastModifiedTime(jar).toMillis();
            // For example, "/mods/a.jar|2048|1000". A change in size or mtime produces a new key
            // and a fresh hash.
            String key = jar.toAbsolutePath().toString() + "|" + size + "|" + mtime;
            String cached = CACHE.get(key);
            // Two threads missing at once may both hash the file; both then store the same digest.
            if (cached != null) return cached;
            String digest = compute(jar);
            // Failed hashes are not cached, so the next call tries again.
            if (digest != null) CACHE.put(key, digest);
            return digest;
        } catch (IOException e) {
            LOGGER.warn("Mod Verifier: failed to stat jar {} for hashing: {}", jar, e.getMessage());
            return null;
        }
    }

    private static String compute(Path jar) {
        try (InputStream in = Files.newInputStream(jar)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int n;
            // The loop ends when read returns -1 at end of stream.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            // The result is lowercase hex, 64 characters for SHA-256.
            return HexFormat.of().formatHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.warn("Mod Verifier: failed to hash jar {}: {}", jar, e.getMessage());
            return null;
        }
    }
}

package com.callelia.client;

import com.callelia.network.ShaderPackInfo;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Scans {@code <gameDir>/shaderpacks/} and reports every installed pack by
 * reading the filesystem.
 *
 * <p>What counts as a pack: a directory directly under {@code shaderpacks/}
 * containing a {@code shaders/} subdirectory, or a ZIP file directly under
 * {@code shaderpacks/}. Other entries and hidden entries are skipped.
 *
 * <p>Hashing algorithm:
 * <ul>
 *   <li><b>ZIP pack:</b> SHA-256 of the zip bytes.</li>
 *   <li><b>Folder pack:</b> SHA-256 of a deterministic concatenation —
 *       files walked in the order of their {@code /}-separated relative
 *       paths, the same on every platform, each emitted as
 *       {@code <relative-path>\u0000<bytes>\u0000}.</li>
 * </ul>
 * The pack hash is then combined with the pack's sidecar settings file.
 */
public final class ShaderPackScanner {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ShaderPackScanner() {}

    /** Absolute path to {@code <gameDir>/shaderpacks/}. */
    public static Path shaderpacksDir() {
        return FMLPaths.GAMEDIR.get().resolve("shaderpacks");
    }

    /**
     * Scan and return a sorted list of installed packs. Never throws —
     * filesystem errors log a warning and the pack is skipped.
     */
    public static List<ShaderPackInfo> scan() {
        Path dir = shaderpacksDir();
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<ShaderPackInfo> out = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                ShaderPackInfo info = describe(entry);
                if (info != null) out.add(info);
            }
        } catch (IOException e) {
            LOGGER.warn("Mod Verifier: failed to scan shaderpacks dir {}: {}", dir, e.getMessage());
            return List.of();
        }
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return List.copyOf(out);
    }

    private static ShaderPackInfo describe(Path entry) {
        String name = entry.getFileName().toString();
        // Skip hidden entries.
        if (name.startsWith(".")) return null;

        try {
            String packDigest;
            long packSize;
            if (Files.isRegularFile(entry) && name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                packDigest = hashFile(entry);
                packSize = Files.size(entry);
            } else if (Files.isDirectory(entry) && Files.isDirectory(entry.resolve("shaders"))) {
                FolderHash fh = hashFolder(entry);
                if (fh == null) return null;
                packDigest = fh.digest;
                packSize = fh.totalSize;
            } else {
                return null;
            }
            if (packDigest == null) return null;

            // Fold the sidecar .txt (shader settings file) into the hash
            // through ShaderOptionPolicy.
            Combined c = combineWithSidecar(name, packDigest, packSize, entry.resolveSibling(name + ".txt"));
            if (c == null) return null;
            return new ShaderPackInfo(name, c.digest, c.totalSize);
        } catch (IOException e) {
            LOGGER.warn("Mod Verifier: failed to inspect shader pack {}: {}", entry, e.getMessage());
            return null;
        }
    }

    private record Combined(String digest, long totalSize) {}

    private static Combined combineWithSidecar(String packName, String packDigest, long packSize, Path sidecar) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update("pack:".getBytes(StandardCharsets.UTF_8));
            md.update(HexFormat.of().parseHex(packDigest));
            md.update("options:".getBytes(StandardCharsets.UTF_8));
            md.update(ShaderOptionPolicy.canonicalize(packName, sidecar));
            long sidecarSize = Files.isRegularFile(sidecar) ? Files.size(sidecar) : 0L;
            return new Combined(HexFormat.of().formatHex(md.digest()), packSize + sidecarSize);
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.warn("Mod Verifier: failed to combine pack hash with sidecar {}: {}", sidecar, e.getMessage());
            return null;
        }
    }

    private static String hashFile(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.warn("Mod Verifier: failed to hash shader pack {}: {}", file, e.getMessage());
            return null;
        }
    }

    /**
     * Walk the pack folder, returning both the hex-encoded digest and the
     * summed byte size.
     */
    private static FolderHash hashFolder(Path root) {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile).forEach(files::add);
        } catch (IOException | UncheckedIOException e) {
            LOGGER.warn("Mod Verifier: failed to walk shader pack folder {}: {}", root, e.getMessage());
            return null;
        }
        files.sort(Comparator.comparing(file -> root.relativize(file).toString().replace('\\', '/')));
        long total = 0;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            for (Path file : files) {
                String rel = root.relativize(file).toString().replace('\\', '/');
                md.update(rel.getBytes(StandardCharsets.UTF_8));
                md.update((byte) 0);
                total += Files.size(file);
                try (InputStream in = Files.newInputStream(file)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        md.update(buf, 0, n);
                    }
                }
                md.update((byte) 0);
            }
            return new FolderHash(HexFormat.of().formatHex(md.digest()), total);
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.warn("Mod Verifier: failed to hash shader pack folder {}: {}", root, e.getMessage());
            return null;
        }
    }

    private record FolderHash(String digest, long totalSize) {}
}

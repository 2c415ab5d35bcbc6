package com.callelia.server;

import com.callelia.rules.EnforcementMode;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.UUID;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Append-only audit log, rotated daily (UTC). One line per outcome:
 *
 *   &lt;timestamp&gt; &lt;OUTCOME&gt; player=... uuid=... ip=... loader=... mods=... mode=... [details]
 *
 * The directory is recreated on write if it is missing.
 */
public final class AuditLog {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One shared lock, so concurrent appends within this JVM don't interleave partial lines.
     */
    private static final Object WRITE_LOCK = new Object();

    /** Filename date part: audit-yyyy-MM-dd.log. */
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * The enum names are written verbatim as the OUTCOME field of each line.
     */
    public enum Outcome { PASS, FAIL, EXEMPT, WARN, ERROR }

    private AuditLog() {}

    public static Path auditDir() {
        return FMLPaths.CONFIGDIR.get().resolve("callelia").resolve("audit");
    }

    /** The file a given UTC date should be written to. */
    public static Path auditPathFor(LocalDate date) {
        return auditDir().resolve("audit-" + FILE_DATE.format(date) + ".log");
    }

    public static Path currentAuditPath() {
        // Uses the UTC date, so files roll over at UTC midnight whatever the server's time zone.
        return auditPathFor(LocalDate.now(ZoneOffset.UTC));
    }

    /**
     * Ensures the audit directory exists and prunes beyond-retention files.
     * Safe to call if the folder already exists.
     */
    public static void initOnServerStart(int retentionDays) {
        Path dir = auditDir();
        try {
            // Does nothing if the directory already exists. A failure here is only logged, and
            // server start continues.
            Files.createDirectories(dir);
            LOGGER.info("Mod Verifier: audit logs at {} (rotated daily, UTC, retention={})",
                    dir, retentionDays <= 0 ? "infinite" : retentionDays + " days");
        } catch (IOException e) {
            LOGGER.warn("Mod Verifier: could not initialize audit log dir at {}: {}", dir, e.getMessage());
        }
        // Runs even if directory creation failed. prune returns early when the directory is
        // missing.
        if (retentionDays > 0) {
            prune(retentionDays);
        }
    }

    /**
     * Deletes audit files older than {@code retentionDays} days (by the date encoded
     * in the filename). {@code retentionDays <= 0} disables pruning (keep forever).
     * Files that don't match the audit-yyyy-MM-dd.log pattern are left untouched.
     */
    public static void prune(int retentionDays) {
        if (retentionDays <= 0) return;
        Path dir = auditDir();
        if (!Files.isDirectory(dir)) return;

        // A file is deleted only when its date is strictly before the cutoff. With retention 7, a
        // file dated 8 days ago is removed, while one dated exactly 7 days ago is kept.
        LocalDate cutoff = LocalDate.now(ZoneOffset.UTC).minusDays(retentionDays);
        int deleted = 0;
        // The glob is only a prefilter. parseFileDate checks that the middle part is a real
        // yyyy-MM-dd date.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "audit-*.log")) {
            for (Path file : stream) {
                LocalDate fileDate = parseFileDate(file.getFileName().toString());
                if (fileDate == null) continue; // not one of ours
                if (fileDate.isBefore(cutoff)) {
                    try {
                        Files.deleteIfExists(file);
                        // Counted even if the file had already vanished and nothing was actually
                        // deleted.
                        deleted++;
                    } catch (IOException e) {
                        LOGGER.warn("Mod Verifier: failed to delete old audit log {}: {}", file, e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Mod Verifier: failed to scan audit dir {} for pruning: {}", dir, e.getMessage());
        }
        if (deleted > 0) {
            LOGGER.info("Mod Verifier: pruned {} audit log file(s) older than {} days", deleted, retentionDays);
        }
    }

    /** Parses "audit-yyyy-MM-dd.log" → LocalDate, or null if it's not a daily audit file. */
    private static LocalDate parseFileDate(String fileName) {
        if (!fileName.startsWith("audit-") || !fileName.endsWith(".log")) return null;
        // Strips the fixed prefix and suffix. "audit-2x.log" yields "2x", which fails to parse and
        // returns null.
        String date = fileName.substring("audit-".length(), fileName.length() - ".log".length());
        try {
            return LocalDate.parse(date, FILE_DATE);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Render and append one outcome line.
     *
     * @param outcome PASS / FAIL / EXEMPT / WARN / ERROR
     * @param playerName null/empty names are written as "<unknown>"
     * @param uuid may be null
     * @param addr may be null
     * @param modCount client's reported mod count (-1 if not applicable)
     * @param mode active EnforcementMode at time of check
     * @param clientLoader may be null/empty
     * @param detail optional trailing text (omitted if null/blank)
     */
    public static void record(Outcome outcome,
                              String playerName, UUID uuid,
                              SocketAddress addr,
                              int modCount,
                              EnforcementMode mode,
                              String clientLoader,
                              String detail) {
        StringBuilder sb = new StringBuilder(192);
        // Fields are space-separated and values are written as given. Instant.now() renders as an
        // ISO-8601 UTC timestamp.
        sb.append(Instant.now()).append(' ').append(outcome)
                .append(" player=").append(playerName == null || playerName.isEmpty() ? "<unknown>" : playerName)
                .append(" uuid=").append(uuid == null ? "-" : uuid)
                .append(" ip=").append(addr == null ? "-" : addr)
                .append(" loader=").append(clientLoader == null || clientLoader.isEmpty() ? "-" : clientLoader)
                .append(" mods=").append(modCount)
                .append(" mode=").append(mode == null ? "-" : mode);
        if (detail != null && !detail.isBlank()) {
            sb.append(' ').append(detail);
        }
        sb.append('\n');
        write(sb.toString());
    }

    /** Append-writes the provided string to the current-day audit file. */
    private static void write(String line) {
        // The file is resolved per line, so a write after UTC midnight lands in the new day's file
        // with no rollover state.
        Path path = currentAuditPath();
        synchronized (WRITE_LOCK) {
            try {
                Path parent = path.getParent();
                // Recreates the directory if it was removed while the server is running.
                if (parent != null) Files.createDirectories(parent);
                // Opens and closes the file on every line. CREATE with APPEND starts a new daily
                // file or extends the existing one.
                Files.writeString(path, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException e) {
                // Never let audit I/O break the caller.
                LOGGER.warn("Mod Verifier: failed to write audit log entry: {}", e.getMessage());
            }
        }
    }
}

package com.callelia.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Built-in policy of locked option keys, per shader pack, whose values in the
 * pack's sidecar settings file are folded into the reported pack hash.
 *
 * <p>Covered packs: BSL, Complementary Reimagined / Unbound, Rethinking
 * Voxels, Photon, plus an empty Sildur's rule.
 *
 * <p>Canonicalisation rules:
 * <ol>
 *   <li>Find the first policy whose {@code pattern} matches the pack name.</li>
 *   <li>If no policy matches → hash the raw sidecar file bytes.</li>
 *   <li>Otherwise: iterate locked keys in sorted order; for each, read the
 *       sidecar value (whatever it is). Write {@code key=sidecarValue}
 *       regardless — the hash reflects the player's actual config.</li>
 *   <li>Non-locked keys in the sidecar are ignored: players can still tune
 *       those; our hash doesn't change no matter what they set.</li>
 *   <li>If a locked key is missing from the sidecar, fall back to the
 *       locked default so a fresh pack without a sidecar still gets a
 *       deterministic hash.</li>
 * </ol>
 */
public final class ShaderOptionPolicy {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Order matters because the first matching pattern wins. "BSL_v8" matches the BSL rule, but
     * "BSLx" does not, since BSL must be followed by '_' or a space.
     */
    private static final List<Policy> POLICIES = List.of(
            new Policy(
                    Pattern.compile("(?i)^BSL[_ ]"),
                    Map.ofEntries(
                            Map.entry("MINLIGHT_I", "0.50"),
                            Map.entry("MINLIGHT_R", "128"),
                            Map.entry("MINLIGHT_G", "128"),
                            Map.entry("MINLIGHT_B", "128"),
                            Map.entry("EMISSIVE", "2"),
                            Map.entry("EMISSIVE_CURVE", "1.00"),
                            Map.entry("EMISSIVE_HARDCODED", "0"),
                            Map.entry("EMISSIVE_INTENSITY", "4.0"),
                            Map.entry("EXPOSURE", "0.00"),
                            Map.entry("MOON_INTENSITY", "1.50"),
                            Map.entry("SUN_INTENSITY", "1.50"),
                            Map.entry("SKY_EXPOSURE_D", "0.00"),
                            Map.entry("SKY_EXPOSURE_N", "0.00"),
                            Map.entry("SKY_EXPOSURE_W", "0.00"),
                            Map.entry("BLOCKLIGHT_I", "0.85"))),
            new Policy(
                    Pattern.compile("(?i)^ComplementaryReimagined"),
                    Map.of("AMBIENT_MULT", "100")),
            new Policy(
                    Pattern.compile("(?i)^ComplementaryUnbound"),
                    Map.of("AMBIENT_MULT", "100")),
            new Policy(
                    Pattern.compile("(?i)^RethinkingVoxels"),
                    Map.of(
                            "AMBIENT_MULT", "100",
                            "LANTERN_BRIGHTNESS_SOULTORCH", "22",
                            "LANTERN_BRIGHTNESS_TORCH", "22",
                            "TORCH_BRIGHTNESS_REDSTONE", "16")),
            new Policy(
                    Pattern.compile("(?i)^photon"),
                    // Photon's emission multiplier.
                    Map.of("EMISSION_STRENGTH", "1.00")),
            new Policy(
                    Pattern.compile("(?i)^Sildur'?s"),
                    // Empty rule — with no locked keys the canonical output
                    // is just the "policy:v1" header.
                    Map.of()));

    /** Header token prepended to canonical output so empty-lock packs still hash distinctly. */
    private static final String CANONICAL_HEADER = "policy:v1\n";

    private ShaderOptionPolicy() {}

    /**
     * Produce the canonical byte sequence that should be folded into the
     * combined pack hash. See the class javadoc for the exact rules.
     */
    public static byte[] canonicalize(String packName, Path sidecar) throws IOException {
        // A null pack name matches no policy, so the raw sidecar path is used.
        Policy match = match(packName);
        if (match == null) {
            // No policy — pass the sidecar through verbatim.
            return Files.isRegularFile(sidecar) ? Files.readAllBytes(sidecar) : new byte[0];
        }

        // Values start from the locked defaults. The TreeMap sorts keys, so the output does not
        // depend on Map.of iteration order.
        TreeMap<String, String> values = new TreeMap<>(match.lockedDefaults());
        if (Files.isRegularFile(sidecar)) {
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(sidecar)) {
                // Properties.load on a stream decodes ISO-8859-1, not UTF-8.
                p.load(in);
            }
            // Use the player's value for every locked key present in the
            // sidecar; any value differing from the locked default changes
            // the hash and is counted for the log line below.
            int tampered = 0;
            // Only locked keys are read, so no other sidecar key can reach the output.
            for (String key : match.lockedDefaults().keySet()) {
                String v = p.getProperty(key);
                if (v == null) continue;
                // Values are trimmed and compared as strings, so "0.50 " equals the default, but
                // "0.5" counts as an override and changes the hash.
                String trimmed = v.trim();
                values.put(key, trimmed);
                if (!trimmed.equals(match.lockedDefaults().get(key))) {
                    tampered++;
                }
            }
            if (tampered > 0) {
                LOGGER.info("Mod Verifier: shader sidecar {} has {} locked-key override(s); reported hash will diverge from server allow-list",
                        sidecar.getFileName(), tampered);
            }
        }

        // The capacity is only an estimate; the builder grows as needed.
        StringBuilder sb = new StringBuilder(CANONICAL_HEADER.length() + values.size() * 32);
        sb.append(CANONICAL_HEADER);
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Each line is key=value followed by a newline. With no sidecar, Photon gives
            // "policy:v1\nEMISSION_STRENGTH=1.00\n", and Sildur's gives just the header.
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Policy match(String packName) {
        if (packName == null) return null;
        for (Policy p : POLICIES) {
            // find() is used with patterns anchored by ^, so a match must start at the beginning
            // of the name.
            if (p.pattern().matcher(packName).find()) return p;
        }
        return null;
    }

    record Policy(Pattern pattern, Map<String, String> lockedDefaults) {}
}

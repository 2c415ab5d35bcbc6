/*
 * Checks what the client side gathers before it reports to a server. The scanner finds packs in
 * shaderpacks/ and hashes them. Hashes stay the same across file systems and locales, and sidecar
 * option files change them only for some values. The properties reader decides whether shaders are
 * on and which pack is named, and the jar hasher hashes mod files. Each test points FMLPaths at a
 * fresh game directory first, and the scanner and bridge resolve their files from there.
 */
package com.callelia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callelia.network.ShaderPackInfo;
import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the client reports: its shader packs, their options, Iris's state and its jars' hashes. */
class ClientSideTest {
    @TempDir
    Path gameDir;

    private Path packs;

    @BeforeEach
    void paths() throws Exception {
        // The scanner and the bridge look for shaderpacks/ and config/ under this path, so it must
        // be set before any scan.
        FMLPaths.loadAbsolutePaths(gameDir);
        packs = Files.createDirectories(gameDir.resolve("shaderpacks"));
    }

    @Test
    void scannerReportsZipsAndShaderFoldersSortedByName() throws Exception {
        // Only the zip and the folder that has a shaders subfolder are reported. The folder with
        // only textures, the dot-prefixed zip and the text file are all left out.
        Files.writeString(packs.resolve("b-pack.zip"), "zip bytes");
        Files.createDirectories(packs.resolve("A Pack/shaders"));
        Files.writeString(packs.resolve("A Pack/shaders/final.fsh"), "void main() {}");
        Files.createDirectories(packs.resolve("NoShaders/textures"));
        Files.writeString(packs.resolve(".hidden.zip"), "hidden");
        Files.writeString(packs.resolve("notes.txt"), "notes");
        List<ShaderPackInfo> found = ShaderPackScanner.scan();
        assertEquals(List.of("A Pack", "b-pack.zip"), found.stream().map(ShaderPackInfo::name).toList());
        // The folder's size is the 14 bytes of its single shader file, and the zip's size is its 9
        // bytes.
        assertEquals(List.of(14L, 9L), found.stream().map(ShaderPackInfo::sizeBytes).toList());
    }

    @Test
    void aFolderPackHashesTheSameOnWindows() throws Exception {
        // The same three-file pack is built on the default file system and on an in-memory Windows
        // one. Equal hashes show that the separator and root of each path do not enter the folder
        // hash.
        try (FileSystem windows = Jimfs.newFileSystem(Configuration.windows())) {
            Path windowsGameDir = windows.getPath("C:\\game");
            for (Path dir : List.of(packs, windowsGameDir.resolve("shaderpacks"))) {
                for (String file : List.of("shaders/Final.fsh", "shaders/composite.fsh", "shaders/lib/common.glsl")) {
                    Files.createDirectories(dir.resolve("Pack/" + file).getParent());
                    Files.writeString(dir.resolve("Pack/" + file), file);
                }
            }
            String here = ShaderPackScanner.scan().get(0).sha256();
            FMLPaths.loadAbsolutePaths(windowsGameDir);
            assertEquals(here, ShaderPackScanner.scan().get(0).sha256());
        }
    }

    @Test
    void anUpperCaseZipIsAPackInATurkishLocaleToo() throws Exception {
        Locale before = Locale.getDefault();
        // In a Turkish locale, toLowerCase turns "ZIP" into a word with a dotless i. The scan
        // still has to recognise the extension.
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            Files.writeString(packs.resolve("PACK.ZIP"), "zip bytes");
            assertEquals(List.of("PACK.ZIP"), ShaderPackScanner.scan().stream().map(ShaderPackInfo::name).toList());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void lockedSidecarOptionsChangeThePackHashUnlockedOnesDoNot() throws Exception {
        Files.writeString(packs.resolve("BSL_v8.2.zip"), "zip bytes");
        Path sidecar = packs.resolve("BSL_v8.2.zip.txt");
        String untouched = ShaderPackScanner.scan().get(0).sha256();
        // With this sidecar the hash matches the pack with no sidecar at all. Changing only
        // EXPOSURE to 1.00 then gives a different hash.
        Files.writeString(sidecar, "SHADOW_QUALITY=2\nEXPOSURE=0.00\n");
        assertEquals(untouched, ShaderPackScanner.scan().get(0).sha256());
        Files.writeString(sidecar, "SHADOW_QUALITY=2\nEXPOSURE=1.00\n");
        assertNotEquals(untouched, ShaderPackScanner.scan().get(0).sha256());
    }

    @Test
    void shadersAreEnabledOnlyWithANamedPackSwitchedOn() throws Exception {
        ModList.of(List.of(ModList.mod("oculus", "1.6.9", null)));
        Path props = Files.createDirectories(gameDir.resolve("config")).resolve("oculus.properties");
        // When there is no properties file, the bridge reports the absent snapshot.
        assertEquals(IrisBridge.Snapshot.absent(), IrisBridge.read());
        Files.writeString(props, "shaderPack=BSL\n");
        // A named pack with no enableShaders line counts as enabled.
        assertEquals(new IrisBridge.Snapshot(true, true, "BSL"), IrisBridge.read());
        Files.writeString(props, "shaderPack=BSL\nenableShaders=false\n");
        assertFalse(IrisBridge.read().enabled());
        Files.writeString(props, "shaderPack=(internal)\n");
        assertFalse(IrisBridge.read().enabled());
        Files.writeString(props, "enableShaders=true\n");
        // With shaders switched on but no pack named, the snapshot has no pack and is not enabled.
        assertEquals(new IrisBridge.Snapshot(true, false, null), IrisBridge.read());
    }

    @Test
    void jarsAreHashedAgainAfterTheyChange() throws Exception {
        Path jar = gameDir.resolve("mod.jar");
        Files.writeString(jar, "first");
        String first = JarHasher.sha256(jar);
        // The hash is the lower-case hex SHA-256 of the file's bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("first".getBytes(StandardCharsets.UTF_8))), first);
        Files.writeString(jar, "second");
        // Rewriting the file must give a new hash, so a hash already computed for this path is not
        // reused once the content changes.
        assertNotEquals(first, JarHasher.sha256(jar));
        // A forge mod entry gets no hash, even though it points at a real file.
        assertNull(JarHasher.forMod(ModList.mod("forge", "47.4.0", jar)));
    }
}

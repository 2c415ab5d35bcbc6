/*
 * Stand-in for Forge 47's ModList: the mods the host loaded. Holds only what the
 * mod calls, and what the host uses to fill it.
 */
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModList {
    private static volatile ModList instance;

    private final List<IModInfo> mods;

    private ModList(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public static ModList get() {
        return instance;
    }

    /** Set by the host once its mods are loaded. */
    public static ModList of(List<IModInfo> mods) {
        instance = new ModList(mods);
        return instance;
    }

    /** A loaded mod, from {@code jar}, or from no file (null) like Forge's minecraft and forge entries. */
    public static IModInfo mod(String modId, String version, Path jar) {
        return new ModJar(modId, new DefaultArtifactVersion(version), jar);
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(m -> m.getModId().equals(modId));
    }

    /** One mod and, where it has one, its jar. */
    private static final class ModJar implements IModInfo, IModFileInfo, IModFile {
        private final String modId;
        private final ArtifactVersion version;
        private final Path jar;
        private FileSystem contents;

        ModJar(String modId, ArtifactVersion version, Path jar) {
            this.modId = modId;
            this.version = version;
            this.jar = jar;
        }

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public ArtifactVersion getVersion() {
            return version;
        }

        @Override
        public IModFileInfo getOwningFile() {
            return jar == null ? null : this;
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public Path getFilePath() {
            return jar;
        }

        @Override
        public synchronized Path findResource(String... pathName) {
            try {
                if (contents == null) contents = FileSystems.newFileSystem(jar);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return contents.getPath(String.join("/", pathName));
        }
    }
}

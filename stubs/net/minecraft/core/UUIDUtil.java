/*
 * Stand-in for Minecraft 1.20.1's UUIDUtil: the offline-mode player UUID.
 */
package net.minecraft.core;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UUIDUtil {
    private UUIDUtil() {}

    /** {@code getOrCreatePlayerUUID(profile)}: the profile's id, or the offline UUID of its name. */
    public static UUID m_235875_(GameProfile profile) {
        UUID id = profile.getId();
        return id != null ? id : createOfflinePlayerUUID(profile.getName());
    }

    /** The name-based UUID an offline-mode server gives a player. */
    public static UUID createOfflinePlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Stand-in for Minecraft 1.20.1's PlayerList: only its operator list, which
 * the mod consults and the host's {@code op} command fills.
 */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerList {
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    /** {@code op(profile)}: the player becomes a server operator. */
    public void m_5749_(GameProfile profile) {
        ops.add(profile.getId());
    }

    /** {@code isOp(profile)}: operators are keyed by profile UUID. */
    public boolean m_11303_(GameProfile profile) {
        return profile.getId() != null && ops.contains(profile.getId());
    }
}

package com.callelia.server;

import com.callelia.network.ClientModInfo;
import com.callelia.network.ShaderPackInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;

/**
 * In-memory store of client mod lists and shader snapshots.
 *
 * Data reported during login is kept per {@link Connection} in the pending
 * maps until {@link #promote(Connection, UUID)} moves it into the
 * UUID-keyed active maps. {@link #dropPending(Connection)} discards pending
 * data and {@link #remove(UUID)} discards active data.
 */
public final class ClientModStore {

    private static final Map<UUID, List<ClientModInfo>> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Pending entries are keyed by Connection, which stays stable before a UUID is assigned.
     * ConcurrentHashMap rejects null keys and values with NullPointerException.
     */
    private static final Map<Connection, List<ClientModInfo>> PENDING = new ConcurrentHashMap<>();

    /** Shader-pack snapshots reported by the client. */
    private static final Map<UUID, ShaderState> ACTIVE_SHADERS = new ConcurrentHashMap<>();
    private static final Map<Connection, ShaderState> PENDING_SHADERS = new ConcurrentHashMap<>();

    private ClientModStore() {}

    public static void record(UUID playerUuid, List<ClientModInfo> mods) {
        // Stores a copy, so later changes to the caller's list don't show up. A null list or
        // element throws.
        ACTIVE.put(playerUuid, List.copyOf(mods));
    }

    public static void recordPending(Connection connection, List<ClientModInfo> mods) {
        PENDING.put(connection, List.copyOf(mods));
    }

    /**
     * Stash the most recent shader-pack snapshot for a pending login.
     * Promoted to {@link #ACTIVE_SHADERS} keyed by UUID in
     * {@link #promote(Connection, UUID)}.
     */
    public static void recordPendingShaders(Connection connection, List<ShaderPackInfo> packs,
                                            String activePack, boolean enabled) {
        PENDING_SHADERS.put(connection, new ShaderState(List.copyOf(packs),
                activePack == null ? "" : activePack, enabled));
    }

    /** Stash a shader snapshot by player UUID. */
    public static void recordShaders(UUID playerUuid, List<ShaderPackInfo> packs,
                                     String activePack, boolean enabled) {
        ACTIVE_SHADERS.put(playerUuid, new ShaderState(List.copyOf(packs),
                activePack == null ? "" : activePack, enabled));
    }

    public static void promote(Connection connection, UUID playerUuid) {
        // Remove-then-put means a pending entry is promoted at most once. With nothing pending,
        // any existing active entry for the UUID is left as is.
        List<ClientModInfo> mods = PENDING.remove(connection);
        if (mods != null) {
            ACTIVE.put(playerUuid, mods);
        }
        ShaderState shaders = PENDING_SHADERS.remove(connection);
        if (shaders != null) {
            ACTIVE_SHADERS.put(playerUuid, shaders);
        }
    }

    /**
     * Pending entries are removed only here or by promote. A connection that does neither stays in
     * both maps.
     */
    public static void dropPending(Connection connection) {
        PENDING.remove(connection);
        PENDING_SHADERS.remove(connection);
    }

    public static void remove(UUID playerUuid) {
        ACTIVE.remove(playerUuid);
        ACTIVE_SHADERS.remove(playerUuid);
    }

    public static List<ClientModInfo> get(UUID playerUuid) {
        // Returns null when nothing has been recorded or promoted for the UUID.
        return ACTIVE.get(playerUuid);
    }

    /** Shader-pack snapshot for a player UUID, or null if none recorded. */
    public static ShaderState getShaders(UUID playerUuid) {
        return ACTIVE_SHADERS.get(playerUuid);
    }

    /**
     * Immutable per-player shader snapshot. A null {@code activePack} is
     * stored as an empty string.
     */
    public record ShaderState(List<ShaderPackInfo> packs, String activePack, boolean enabled) {}
}

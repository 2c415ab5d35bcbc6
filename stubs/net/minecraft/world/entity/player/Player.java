/*
 * Stand-in for Minecraft 1.20.1's Player entity: holds only what the mod
 * calls, under its SRG names.
 */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public class Player {
    private final GameProfile gameProfile;
    private final UUID uuid;

    public Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
        this.uuid = UUIDUtil.m_235875_(gameProfile);
    }

    /** {@code getUUID()}. */
    public UUID m_20148_() {
        return uuid;
    }

    /** {@code getGameProfile()}. */
    public GameProfile m_36316_() {
        return gameProfile;
    }
}

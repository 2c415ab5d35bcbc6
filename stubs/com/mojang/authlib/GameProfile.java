/*
 * Stand-in for Mojang's authlib GameProfile (Minecraft 1.20.1), which no
 * registry here serves: holds only what the mod and the example host call.
 */
package com.mojang.authlib;

import java.util.UUID;

/** A player's identity: a UUID (null before an offline login resolves it) and a name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

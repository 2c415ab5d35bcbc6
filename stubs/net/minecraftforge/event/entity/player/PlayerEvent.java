/*
 * Stand-in for Forge 47's PlayerEvent: only the server's logged-in and
 * logged-out events, which the mod listens to.
 */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerEvent {
    private final Player entity;

    protected PlayerEvent(Player player) {
        this.entity = player;
    }

    public Player getEntity() {
        return entity;
    }

    /** Posted once a player has joined the server's world. */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    /** Posted when a player leaves the server, by choice or kicked. */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }
}

/*
 * Stand-in for Forge 47's TickEvent: only the client tick the mod listens to.
 */
package net.minecraftforge.event;

public class TickEvent {
    /** Only the phase the mod acts on, after the tick's work. */
    public enum Phase { END }

    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}

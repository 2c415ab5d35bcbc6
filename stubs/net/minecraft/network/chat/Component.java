/*
 * Stand-in for Minecraft 1.20.1's chat Component: holds only what the mod and
 * the example host call. Members the mod calls keep their SRG names.
 */
package net.minecraft.network.chat;

/** A piece of chat text. */
public interface Component {
    /** The plain text of this component and its siblings, without formatting. */
    String getString();

    /** {@code Component.literal(text)}. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }
}

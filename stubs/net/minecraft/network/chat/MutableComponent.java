/*
 * Stand-in for Minecraft 1.20.1's MutableComponent: holds only what the mod
 * calls, under its SRG names. The stand-in renders no colours.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** {@code withStyle(format)}: formatting only changes how a client renders the text. */
    public MutableComponent m_130940_(ChatFormatting format) {
        return this;
    }

    /** {@code append(sibling)}. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }
}

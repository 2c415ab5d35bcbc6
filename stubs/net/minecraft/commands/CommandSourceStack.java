/*
 * Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command, with
 * which permission level, and where its feedback goes. Members the mod calls
 * keep their SRG names.
 */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<Component> feedback;

    /** @param permissionLevel 4 for the server console, 2 and up for operators */
    public CommandSourceStack(int permissionLevel, Consumer<Component> feedback) {
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    /** {@code hasPermission(level)}. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** {@code sendSuccess(message, allowLogging)}. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        feedback.accept(message.get());
    }

    /** {@code sendFailure(message)}. */
    public void m_81352_(Component message) {
        feedback.accept(message);
    }
}

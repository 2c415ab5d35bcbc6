/*
 * Stand-in for Mojang's Brigadier (used by Minecraft 1.20.1, served by no
 * registry here): holds only what the mod and the example host call.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command does once its line has been parsed; returns a result count. */
@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}

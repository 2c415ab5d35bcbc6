/*
 * Stand-in for Mojang's Brigadier CommandSyntaxException: a command line that
 * does not parse, or that the source may not run.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}

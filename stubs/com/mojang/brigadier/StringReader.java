/*
 * Stand-in for Mojang's Brigadier StringReader: a cursor over a command line.
 */
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** The rest of the line, which is consumed. */
    public String readRemaining() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }

    /** A run of the characters Brigadier allows unquoted: letters, digits and {@code _-.+}. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && (Character.isLetterOrDigit(peek()) || "_-.+".indexOf(peek()) >= 0)) skip();
        return string.substring(start, cursor);
    }
}

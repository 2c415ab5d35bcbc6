/*
 * Stand-in for Mojang's Brigadier CommandDispatcher: registers command trees
 * and runs a command line against them.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Parses {@code input} word by word down the tree, through the nodes the
     * source may use, and runs the command of the node it ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> parsed = new HashMap<>();
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null) reader.skip();
            node = parseOne(reader, node == null ? roots : node.getArguments(), source, parsed);
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at position " + reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, parsed));
    }

    private ArgumentBuilder<S, ?> parseOne(StringReader reader, List<ArgumentBuilder<S, ?>> candidates,
                                           S source, Map<String, Object> parsed) throws CommandSyntaxException {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> candidate : candidates) {
            if (!candidate.getRequirement().test(source)) continue;
            reader.setCursor(start);
            if (candidate.parse(reader, parsed) && (!reader.canRead() || reader.peek() == ' ')) return candidate;
        }
        throw new CommandSyntaxException("Unknown or incomplete command at position " + start);
    }
}

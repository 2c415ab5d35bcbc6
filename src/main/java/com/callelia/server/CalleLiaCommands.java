/*
 * Builds the operator-only /callelia command tree and runs its commands. Each edit command reads
 * its arguments, turns them into a RuleSet edit from ShaderRuleEdits and passes it to save, which
 * calls RulesService.update. Results are reported to the source through succeed, which returns 1,
 * or fail, which returns 0. reload goes straight to RulesService.reload instead of save. remove
 * and import compute the next RuleSet from RulesService.get() before saving and read their counts
 * from one-element int arrays.
 */
package com.callelia.server;

import com.callelia.rules.RuleSet;
import com.callelia.rules.ShaderEnforcementMode;
import com.callelia.rules.ShaderRuleEdits;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * The operator-only {@code /callelia} commands that rules.json points admins to:
 * {@code reload} and the {@code shaders} edits. Every edit goes through
 * {@link RulesService#update}, which saves rules.json and its backup at once.
 */
public final class CalleLiaCommands {
    /**
     * Used only when a save fails, so the stack trace goes to the log while the source sees just
     * the message.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Permission level of server operators (vanilla's game-master level). */
    private static final int OPERATOR_LEVEL = 2;

    /**
     * Holds only static members and is never instantiated.
     */
    private CalleLiaCommands() {}

    /**
     * The requirement sits on the root literal, so a source below operator level cannot match any
     * part of the tree. Intermediate literals such as "shaders" have no executor, so "callelia
     * shaders" alone fails. In "callelia shaders add abc My Pack" the hash is the single word
     * "abc" and the greedy name is "My Pack".
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("callelia")
                .requires(source -> source.m_6761_(OPERATOR_LEVEL))
                .then(Commands.m_82127_("reload").executes(CalleLiaCommands::reload))
                .then(Commands.m_82127_("shaders")
                        .then(Commands.m_82127_("mode")
                                .then(Commands.m_82129_("mode", StringArgumentType.word())
                                        .executes(CalleLiaCommands::setMode)))
                        .then(toggle("requireEnabled", ShaderRuleEdits::withRequireShadersEnabled))
                        .then(toggle("allowUnlisted", ShaderRuleEdits::withShaderAllowUnlisted))
                        .then(toggle("liveCheck", ShaderRuleEdits::withShaderLiveCheckEnabled))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("sha256", StringArgumentType.word())
                                        .executes(ctx -> add(ctx, null))
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(ctx -> add(ctx, StringArgumentType.getString(ctx, "name"))))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82127_("name")
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(ctx -> remove(ctx, "name", ShaderRuleEdits::withShaderRemovedByName))))
                                .then(Commands.m_82127_("hash")
                                        .then(Commands.m_82129_("sha256", StringArgumentType.word())
                                                .executes(ctx -> remove(ctx, "sha256", ShaderRuleEdits::withShaderRemovedByHash)))))
                        .then(Commands.m_82127_("import").executes(CalleLiaCommands::importProviders))));
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        try {
            // Any IOException or RuntimeException from reloading becomes a failure message rather
            // than escaping to the dispatcher.
            RuleSet rs = RulesService.reload();
            return succeed(ctx, "Mod Verifier: rules reloaded (mode=" + rs.mode()
                    + ", shaders=" + rs.shaderRules().mode() + ")");
        } catch (IOException | RuntimeException e) {
            return fail(ctx, "Mod Verifier: reload failed: " + e.getMessage());
        }
    }

    private static int setMode(CommandContext<CommandSourceStack> ctx) {
        String word = StringArgumentType.getString(ctx, "mode");
        // A null fallback lets an unknown word fail instead of falling back to a default mode. The
        // parse ignores case, so "warn" becomes WARN.
        ShaderEnforcementMode mode = ShaderEnforcementMode.parse(word, null);
        if (mode == null) {
            return fail(ctx, "Mod Verifier: unknown shader mode '" + word + "' (OFF, WARN or ENFORCE)");
        }
        return save(ctx, rs -> ShaderRuleEdits.withShaderMode(rs, mode), "Mod Verifier: shader mode set to " + mode);
    }

    /** {@code callelia shaders <name> <true|false>}, applying {@code edit}. */
    private static LiteralArgumentBuilder<CommandSourceStack> toggle(
            String name, BiFunction<RuleSet, Boolean, RuleSet> edit) {
        // "callelia shaders liveCheck false" calls withShaderLiveCheckEnabled(rules, false) and
        // reports "shaders liveCheck set to false".
        return Commands.m_82127_(name).then(Commands.m_82129_("value", BoolArgumentType.bool())
                .executes(ctx -> {
                    boolean value = BoolArgumentType.getBool(ctx, "value");
                    return save(ctx, rs -> edit.apply(rs, value), "Mod Verifier: shaders " + name + " set to " + value);
                }));
    }

    private static int add(CommandContext<CommandSourceStack> ctx, String name) {
        String hash = StringArgumentType.getString(ctx, "sha256");
        // name is null when the optional name argument is left out, and the message then shows the
        // hash instead.
        return save(ctx, rs -> ShaderRuleEdits.withShaderAdded(rs, hash, name),
                "Mod Verifier: shader pack " + (name == null ? hash : name) + " allowed");
    }

    /** Removes by name or hash; refused, and nothing saved, when no allowed pack matches. */
    private static int remove(CommandContext<CommandSourceStack> ctx, String argument, Removal removal) {
        String value = StringArgumentType.getString(ctx, argument);
        int[] removed = new int[1];
        // The removal runs on the current rules before saving, and its count lands in removed[0].
        RuleSet next = removal.apply(RulesService.get(), value, removed);
        // A zero count fails without calling save, so rules.json is left as it was.
        if (removed[0] == 0) {
            return fail(ctx, "Mod Verifier: no allowed shader pack matches " + argument + " '" + value + "'");
        }
        // The function passed to save ignores the rules update hands it and installs the RuleSet
        // computed above.
        return save(ctx, rs -> next, "Mod Verifier: removed " + removed[0] + " shader pack(s) by " + argument);
    }

    private static int importProviders(CommandContext<CommandSourceStack> ctx) {
        int[] imported = new int[1];
        int[] alreadyPresent = new int[1];
        // The imported and already-present counts are written into the arrays. The result is saved
        // even when nothing new was imported.
        RuleSet next = ShaderRuleEdits.withShadersImported(RulesService.get(), RulesService.providers(),
                imported, alreadyPresent);
        return save(ctx, rs -> next, "Mod Verifier: imported " + imported[0] + " shader hash(es), "
                + alreadyPresent[0] + " already present");
    }

    /**
     * Only an IOException from update becomes a failure; a success message is sent only after
     * update returns.
     */
    private static int save(CommandContext<CommandSourceStack> ctx, UnaryOperator<RuleSet> edit, String done) {
        try {
            RulesService.update(edit);
        } catch (IOException e) {
            LOGGER.error("Mod Verifier: failed to save rules.json", e);
            return fail(ctx, "Mod Verifier: could not save rules.json: " + e.getMessage());
        }
        return succeed(ctx, done);
    }

    private static int succeed(CommandContext<CommandSourceStack> ctx, String message) {
        // The message is sent with allowLogging true; the command then returns SINGLE_SUCCESS.
        ctx.getSource().m_288197_(() -> Component.m_237113_(message), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().m_81352_(Component.m_237113_(message));
        // Returning 0 makes the dispatcher's result tell a failure apart from the success value.
        return 0;
    }

    /** The shape of {@link ShaderRuleEdits}' removals: rules, match, count out. */
    @FunctionalInterface
    private interface Removal {
        /**
         * removedOut needs at least one element, because remove reads the count from index 0.
         */
        RuleSet apply(RuleSet rs, String match, int[] removedOut);
    }
}

/*
 * Decides at login whether a connecting client's reported mods and shader-pack state satisfy the
 * server's rules, then lets the login go on or disconnects it. validateAndStore wraps doValidate
 * so that any error fails open. doValidate reloads the rules, checks exemptions, runs the mod and
 * shader validators, and routes the result to a pass, warn or kick branch. Every outcome writes an
 * AuditLog entry, and every outcome except a kick also hands the mod and shader data to
 * ClientModStore as pending for the connection. formatDisconnect and summarize turn the merged
 * failures into the player-facing reason and a one-line log summary.
 */
package com.callelia.server;

import com.callelia.network.ClientModInfo;
import com.callelia.network.ShaderPackInfo;
import com.callelia.rules.RuleSet;
import com.callelia.rules.ShaderValidator;
import com.callelia.rules.ValidationResult;
import com.callelia.rules.Validator;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Holds only static helpers; the private constructor stops it from being instantiated.
 */
public final class LoginValidator {
    private static final Logger LOGGER = LogUtils.getLogger();

    private LoginValidator() {}

    /**
     * Takes the client's reported mods, loader name and shader state. Because Throwable is caught,
     * Errors as well as exceptions from doValidate end up audited as ERROR. The profile may be
     * null on this path, so the audit name and id are passed as null rather than placeholders.
     */
    public static void validateAndStore(
            Connection connection,
            List<ClientModInfo> mods,
            String loader,
            List<ShaderPackInfo> shaderPacks,
            String activeShaderPack,
            boolean shadersEnabled
    ) {
        // Fail-open: any unexpected error during validation must not prevent the player from joining.
        try {
            doValidate(connection, mods, loader, shaderPacks, activeShaderPack, shadersEnabled);
        } catch (Throwable t) {
            LOGGER.error("Mod Verifier: unexpected error during login validation, allowing connection", t);
            GameProfile profile = profileOf(connection);
            AuditLog.record(
                    AuditLog.Outcome.ERROR,
                    profile == null ? null : profile.getName(),
                    profile == null ? null : profile.getId(),
                    connection.m_129523_(),
                    mods.size(),
                    null,
                    loader,
                    "error=" + t.getClass().getSimpleName() + ":" + t.getMessage()
            );
            // Storing pending data here leaves an errored connection in the same stored state as
            // one that passed.
            ClientModStore.recordPending(connection, mods);
            ClientModStore.recordPendingShaders(connection, shaderPacks, activeShaderPack, shadersEnabled);
        }
    }

    /**
     * The steps run in a fixed order. Rules are reloaded first so each login sees the current
     * file, and exemption is decided before any validator runs. The exempt and pass branches
     * return early so pending data is recorded once per path.
     */
    private static void doValidate(
            Connection connection,
            List<ClientModInfo> mods,
            String loader,
            List<ShaderPackInfo> shaderPacks,
            String activeShaderPack,
            boolean shadersEnabled
    ) {
        RuleSet rs = freshRules();
        GameProfile profile = profileOf(connection);
        // With no profile, the name is logged as <unknown> and the UUID is null; isExempt then
        // returns false, so such a player is always validated.
        String name = profile == null ? "<unknown>" : profile.getName();
        UUID uuid = profile == null ? null : profile.getId();
        SocketAddress addr = connection.m_129523_();

        if (isExempt(rs, profile)) {
            LOGGER.info("Mod Verifier: {} EXEMPT ({} mods, mode={}, loader={})",
                    name, mods.size(), rs.mode(), loader);
            AuditLog.record(AuditLog.Outcome.EXEMPT, name, uuid, addr, mods.size(), rs.mode(), loader, null);
            ClientModStore.recordPending(connection, mods);
            ClientModStore.recordPendingShaders(connection, shaderPacks, activeShaderPack, shadersEnabled);
            return;
        }

        // Mods and shaders are validated separately, each against its own mode, so one side can
        // fail while the other passes.
        ValidationResult modResult = Validator.validate(mods, rs);
        ValidationResult shaderResult = ShaderValidator.validate(shaderPacks, activeShaderPack, shadersEnabled, rs.shaderRules());

        boolean modFails = !modResult.pass();
        boolean shaderFails = !shaderResult.pass();

        if (!modFails && !shaderFails) {
            LOGGER.info("Mod Verifier: {} accepted ({} mods, mode={}, shaders={}, loader={})",
                    name, mods.size(), rs.mode(), rs.shaderRules().mode(), loader);
            AuditLog.record(AuditLog.Outcome.PASS, name, uuid, addr, mods.size(), rs.mode(), loader, null);
            ClientModStore.recordPending(connection, mods);
            ClientModStore.recordPendingShaders(connection, shaderPacks, activeShaderPack, shadersEnabled);
            return;
        }

        // Mod failures come before shader failures, which fixes their order in the summary and
        // details; for example, two mod failures and one shader failure give failures=3.
        List<ValidationResult.Failure> merged = new ArrayList<>(modResult.failures());
        merged.addAll(shaderResult.failures());
        ValidationResult combined = new ValidationResult(false, merged);
        String summary = summarize(merged);
        String details = "failures=" + merged.size() + " details=" + summary;

        // A kick needs a failing side whose own mode kicks. Mods failing under a non-kicking mode
        // while shaders pass only warns. A failing shader under a kicking shader mode kicks even
        // when the mod mode would not.
        boolean shouldKick = (modFails && rs.mode().kicks())
                || (shaderFails && rs.shaderRules().mode().kicks());

        if (shouldKick) {
            Component reason = formatDisconnect(combined, rs, loader);
            LOGGER.info("Mod Verifier: {} REJECTED ({} mods, mode={}, shaders={}, loader={}) [{}]",
                    name, mods.size(), rs.mode(), rs.shaderRules().mode(), loader, summary);
            AuditLog.record(AuditLog.Outcome.FAIL, name, uuid, addr, mods.size(), rs.mode(), loader, details);
            kickAtLogin(connection, reason);
        } else {
            // On the warn path the failures are logged and audited, but the login continues and
            // the data is stored as on a pass.
            LOGGER.warn("Mod Verifier: {} WARN — would be rejected ({} mods, mode={}, shaders={}, loader={}) [{}]",
                    name, mods.size(), rs.mode(), rs.shaderRules().mode(), loader, summary);
            AuditLog.record(AuditLog.Outcome.WARN, name, uuid, addr, mods.size(), rs.mode(), loader, details);
            ClientModStore.recordPending(connection, mods);
            ClientModStore.recordPendingShaders(connection, shaderPacks, activeShaderPack, shadersEnabled);
        }
    }

    /**
     * Reloads rules.json before each login so that file edits take effect on the next join; if the
     * reload throws, the previously loaded rules stay in place. It returns effective() rather than
     * reload's result, so provider shader entries are included.
     */
    private static RuleSet freshRules() {
        try {
            RulesService.reload();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Mod Verifier: failed to reload rules.json before login, using cached copy: {}", e.getMessage());
        }
        return RulesService.effective();
    }

    /**
     * Only a connection whose listener is a ServerLoginPacketListenerImpl yields a profile; any
     * other listener gives null.
     */
    private static GameProfile profileOf(Connection connection) {
        PacketListener listener = connection.m_129538_();
        if (listener instanceof ServerLoginPacketListenerImpl login) {
            return login.f_10021_;
        }
        return null;
    }

    /**
     * The name-based exemption is checked first. The op exemption applies only when the rule set
     * enables it and a server is running, and it checks a copy of the profile with a resolved id.
     */
    private static boolean isExempt(RuleSet rs, GameProfile profile) {
        if (profile == null) return false;
        if (rs.isPlayerExempt(profile.getName())) return true;
        if (rs.exemptOps()) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                GameProfile resolved = withResolvedId(profile);
                if (server.m_6846_().m_11303_(resolved)) return true;
            }
        }
        return false;
    }

    /** OPs is keyed by profile UUID; replace any null id with vanilla's offline UUID derived from the name. */
    private static GameProfile withResolvedId(GameProfile profile) {
        if (profile.getId() != null) return profile;
        // With no id and no usable name, the profile is returned unchanged, so the op check
        // receives the null id.
        if (profile.getName() == null || profile.getName().isEmpty()) return profile;
        UUID id = UUIDUtil.m_235875_(profile);
        return new GameProfile(id, profile.getName());
    }

    @SuppressWarnings("deprecation")
    private static void kickAtLogin(Connection connection, Component reason) {
        PacketListener listener = connection.m_129538_();
        if (listener instanceof ServerLoginPacketListenerImpl login) {
            login.m_10053_(reason);
        } else {
            connection.m_129512_(new ClientboundLoginDisconnectPacket(reason));
            connection.m_129507_(reason);
        }
    }

    /**
     * Builds a red header followed by white sections in a fixed order: version problems, hash
     * errors, disallowed mods, disallowed shader packs, disabled shaders and the optional footer,
     * ending with a gray time and loader line. Sections with no failures are left out, and a null
     * kickHeader falls back to the built-in text.
     */
    private static Component formatDisconnect(ValidationResult result, RuleSet rs, String loader) {
        String header = rs.kickHeader() != null ? rs.kickHeader() : "Your mods don't match the server's";
        MutableComponent root = Component.m_237113_(header).m_130940_(ChatFormatting.RED);

        List<ValidationResult.Failure> versionMismatches = new ArrayList<>();
        List<ValidationResult.Failure> hashMismatches = new ArrayList<>();
        List<ValidationResult.Failure> notAllowed = new ArrayList<>();
        List<ValidationResult.Failure> unlistedShaders = new ArrayList<>();
        List<ValidationResult.Failure> shadersDisabled = new ArrayList<>();
        // Lowercased ids of version-related failures. A hash error for the same mod is later
        // dropped, so a mod failing both WRONG_VERSION_REQUIRED and HASH_MISMATCH appears only on
        // its Expected/Found line.
        Set<String> versionFailedIds = new HashSet<>();
        for (ValidationResult.Failure f : result.failures()) {
            // A failure kind not named in these cases adds no section to the message, though
            // summarize still lists it.
            switch (f.kind()) {
                case MISSING_REQUIRED, WRONG_VERSION_REQUIRED, WRONG_VERSION_OPTIONAL -> {
                    versionMismatches.add(f);
                    versionFailedIds.add(f.modId().toLowerCase(Locale.ROOT));
                }
                case HASH_MISMATCH -> hashMismatches.add(f);
                case BLACKLISTED, UNLISTED -> notAllowed.add(f);
                case UNLISTED_SHADER_PACK -> unlistedShaders.add(f);
                case SHADERS_REQUIRED_BUT_DISABLED -> shadersDisabled.add(f);
            }
        }

        if (!versionMismatches.isEmpty()) {
            root.m_7220_(Component.m_237113_("\n").m_130940_(ChatFormatting.WHITE));
            for (ValidationResult.Failure f : versionMismatches) {
                // A null expected prints as any and a null actual as not installed; for example, a
                // missing mod foo expecting 1.2 renders "Expected: foo - 1.2    Found: not
                // installed".
                String expected = f.modId() + " - " + (f.expected() == null ? "any" : f.expected());
                String found = f.actual() == null ? "not installed" : f.modId() + " - " + f.actual();
                root.m_7220_(Component.m_237113_("\nExpected: " + expected + "    Found: " + found)
                        .m_130940_(ChatFormatting.WHITE));
            }
        }

        List<String> hashIds = new ArrayList<>();
        for (ValidationResult.Failure f : hashMismatches) {
            // The comparison ignores case, so Foo and foo count as the same mod.
            if (!versionFailedIds.contains(f.modId().toLowerCase(Locale.ROOT))) hashIds.add(f.modId());
        }
        if (!hashIds.isEmpty()) {
            root.m_7220_(Component.m_237113_("\n\nHash error: " + String.join(", ", hashIds) + " - please reinstall")
                    .m_130940_(ChatFormatting.WHITE));
        }

        if (!notAllowed.isEmpty()) {
            List<String> ids = new ArrayList<>(notAllowed.size());
            for (ValidationResult.Failure f : notAllowed) ids.add(f.modId());
            // All disallowed ids share one line with singular wording, for example "a, b is not
            // allowed on this server".
            root.m_7220_(Component.m_237113_("\n\n" + String.join(", ", ids) + " is not allowed on this server")
                    .m_130940_(ChatFormatting.WHITE));
        }

        if (!unlistedShaders.isEmpty()) {
            List<String> names = new ArrayList<>(unlistedShaders.size());
            // For shader failures, the pack names are taken from modId.
            for (ValidationResult.Failure f : unlistedShaders) names.add(f.modId());
            root.m_7220_(Component.m_237113_("\n\nShader pack(s) not allowed on this server: "
                            + String.join(", ", names)
                            + "\nRemove them from your shaderpacks/ folder before reconnecting.")
                    .m_130940_(ChatFormatting.WHITE));
        }

        if (!shadersDisabled.isEmpty()) {
            root.m_7220_(Component.m_237113_("\n\nThis server requires shaders to be enabled. Open Video Settings → Shader Packs and select an allowed pack.")
                    .m_130940_(ChatFormatting.WHITE));
        }

        if (rs.kickFooter() != null) {
            root.m_7220_(Component.m_237113_("\n\n" + rs.kickFooter()).m_130940_(ChatFormatting.WHITE));
        }

        // A null or empty loader prints as unknown. Instant.toString gives an ISO-8601 time in
        // UTC.
        String loaderInfo = (loader == null || loader.isEmpty()) ? "unknown" : loader;
        root.m_7220_(Component.m_237113_("\n\n(time: " + Instant.now() + " | loader: " + loaderInfo + ")")
                .m_130940_(ChatFormatting.GRAY));
        return root;
    }

    /**
     * Joins the failures in list order as kind(id) entries separated by ", "; an empty list gives
     * an empty string.
     */
    private static String summarize(List<ValidationResult.Failure> failures) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < failures.size(); i++) {
            if (i > 0) sb.append(", ");
            ValidationResult.Failure f = failures.get(i);
            sb.append(f.kind()).append('(').append(f.modId()).append(')');
        }
        return sb.toString();
    }
}

package com.callelia.server;

import com.callelia.network.ShaderPackInfo;
import com.callelia.network.ShaderStateUpdatePacket;
import com.callelia.rules.RuleSet;
import com.callelia.rules.ShaderRules;
import com.callelia.rules.ShaderValidator;
import com.callelia.rules.ValidationResult;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Live-enforcement side: handles a {@link ShaderStateUpdatePacket} sent by
 * the client when its shader state changes during a session.
 *
 * <p>Pipeline:
 * <ol>
 *   <li>Record the snapshot in {@link ClientModStore#recordShaders}.</li>
 *   <li>Gate on the effective {@link com.callelia.rules.ShaderRules#mode()
 *       shader mode} + {@code liveCheckEnabled}.</li>
 *   <li>Skip exempt players, and op players when {@code exemptOps} is set.</li>
 *   <li>Run {@link ShaderValidator#validate(java.util.List, String, boolean,
 *       com.callelia.rules.ShaderRules)}. On pass, log at debug. On fail,
 *       either kick or warn-chat per
 *       {@link com.callelia.rules.ShaderRules#mode()}, and write an
 *       {@link AuditLog} entry.</li>
 * </ol>
 */
public final class LiveShaderEnforcer {

    private static final Logger LOGGER = LogUtils.getLogger();

    private LiveShaderEnforcer() {}

    public static void onUpdate(ServerPlayer player, ShaderStateUpdatePacket msg) {
        if (player == null) return;

        // Always record the snapshot, even when enforcement is OFF.
        List<ShaderPackInfo> packs = msg.getPacks();
        String active = msg.getActivePack();
        boolean enabled = msg.isShadersEnabled();
        // Stored before any mode or exemption check, so the snapshot always reflects the latest
        // report even when live checks are off.
        ClientModStore.recordShaders(player.m_20148_(), packs, active, enabled);

        // Rules are read on every packet, so a rules change applies to the next update without
        // restart.
        RuleSet rs = RulesService.effective();
        ShaderRules sr = rs.shaderRules();
        if (!sr.mode().checks() || !sr.liveCheckEnabled()) {
            return;
        }

        // Exempt players and (if configured) ops are not checked.
        if (rs.isPlayerExempt(player.m_36316_().getName())) return;
        if (rs.exemptOps()) {
            if (player.f_8924_.m_6846_().m_11303_(player.m_36316_())) return;
        }

        // Validates the values from the packet itself, not the stored snapshot.
        ValidationResult result = ShaderValidator.validate(packs, active, enabled, sr);
        if (result.pass()) {
            LOGGER.debug("Mod Verifier: live shader check OK for {} (active={}, enabled={}, packs={})",
                    player.m_36316_().getName(), active, enabled, packs.size());
            return;
        }

        String name = player.m_36316_().getName();
        // One "KIND(id)" entry per failure, comma-separated. For example:
        // "UNLISTED_SHADER_PACK(a), UNLISTED_SHADER_PACK(b)".
        String summary = summarize(result.failures());
        if (sr.mode().kicks()) {
            LOGGER.info("Mod Verifier: live shader check KICK for {} ({})", name, summary);
            // The audit entry is written before the kick call. -1 and the null loader render as
            // "mods=-1" and "loader=-". The mode field records the rule set's mode, not the shader
            // mode.
            AuditLog.record(AuditLog.Outcome.FAIL, name, player.m_20148_(),
                    player.f_8906_.f_9742_.m_129523_(),
                    -1, rs.mode(), null, "live-shader: " + summary);
            player.f_8906_.m_9942_(formatKickReason(result.failures()));
        } else {
            // WARN: chat-notify only, never kick.
            LOGGER.warn("Mod Verifier: live shader check WARN for {} ({})", name, summary);
            AuditLog.record(AuditLog.Outcome.WARN, name, player.m_20148_(),
                    player.f_8906_.f_9742_.m_129523_(),
                    -1, rs.mode(), null, "live-shader: " + summary);
            player.m_213846_(Component.m_237113_("[Mod Verifier] "
                    + "Your shader state changed and would normally be rejected: "
                    + summary).m_130940_(ChatFormatting.YELLOW));
        }
    }

    // ----- helpers -----

    private static String summarize(List<ValidationResult.Failure> failures) {
        StringBuilder sb = new StringBuilder();
        // An empty failure list gives "". That never reaches here, because a pass returns earlier.
        for (int i = 0; i < failures.size(); i++) {
            if (i > 0) sb.append(", ");
            ValidationResult.Failure f = failures.get(i);
            sb.append(f.kind()).append('(').append(f.modId()).append(')');
        }
        return sb.toString();
    }

    private static Component formatKickReason(List<ValidationResult.Failure> failures) {
        MutableComponent root = Component.m_237113_("Shader state changed mid-session").m_130940_(ChatFormatting.RED);
        List<String> unlisted = new ArrayList<>();
        boolean disabled = false;
        for (ValidationResult.Failure f : failures) {
            // Only these two kinds add text. Any other failure kind leaves just the red header
            // line.
            switch (f.kind()) {
                case UNLISTED_SHADER_PACK -> unlisted.add(f.modId());
                case SHADERS_REQUIRED_BUT_DISABLED -> disabled = true;
                default -> { /* ignore */ }
            }
        }
        if (!unlisted.isEmpty()) {
            root.m_7220_(Component.m_237113_("\n\n"
                    + "Shader pack(s) not allowed on this server: "
                    + String.join(", ", unlisted)
                    + "\nSwitch back to an allowed pack before reconnecting.")
                    .m_130940_(ChatFormatting.WHITE));
        }
        if (disabled) {
            root.m_7220_(Component.m_237113_("\n\n"
                    + "This server requires shaders to remain enabled. "
                    + "Re-enable an allowed pack before reconnecting.")
                    .m_130940_(ChatFormatting.WHITE));
        }
        return root;
    }
}

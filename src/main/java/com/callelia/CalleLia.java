/*
 * Bootstraps the mod on both sides: the constructor turns four Forge network loggers down to INFO,
 * registers the packet channel, then puts this instance on the Forge event bus. Server start loads
 * rules and then the audit log; commands are added on each registration event. The client-reported
 * mod data in ClientModStore is moved to the player's UUID at login and dropped at logout.
 */
package com.callelia;

import com.callelia.network.CalleLiaNetwork;
import com.callelia.server.AuditLog;
import com.callelia.server.CalleLiaCommands;
import com.callelia.server.ClientModStore;
import com.callelia.server.RulesService;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;

@Mod(CalleLia.MODID)
public class CalleLia {
    public static final String MODID = "callelia";

    private static final Logger LOGGER = LogUtils.getLogger();

    public CalleLia() {
        LOGGER.info("Mod Verifier loading");

        // Forge's network handshake classes log every connect at DEBUG level.
        // Raise just those loggers to INFO to keep the log readable.
        quietForgeHandshakeDebug();

        CalleLiaNetwork.register();

        // Registering the instance rather than the class is what lets the non-static
        // @SubscribeEvent methods below receive events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    private static void quietForgeHandshakeDebug() {
        Configurator.setLevel("net.minecraftforge.network.HandshakeHandler", Level.INFO);
        Configurator.setLevel("net.minecraftforge.network.NetworkHooks", Level.INFO);
        Configurator.setLevel("net.minecraftforge.network.ConfigSync", Level.INFO);
        Configurator.setLevel("net.minecraftforge.network.NetworkRegistry", Level.INFO);
    }

    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Order matters: the next line reads auditRetentionDays from RulesService.get(), so the
        // rules must be initialised first.
        RulesService.initOnServerStart();
        AuditLog.initOnServerStart(RulesService.get().auditRetentionDays());
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CalleLiaCommands.register(event.getDispatcher());
    }

    /** Moves what the client reported at login from its connection to the player's UUID. */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The fields read for promote exist only on ServerPlayer, so other entity types are
        // skipped and nothing is moved.
        if (event.getEntity() instanceof ServerPlayer player) {
            ClientModStore.promote(player.f_8906_.f_9742_, player.m_20148_());
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the entry under the same m_20148_ key that promote used at login, so a player's
        // data stays in the store only for that session.
        ClientModStore.remove(event.getEntity().m_20148_());
    }
}

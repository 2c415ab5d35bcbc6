package com.callelia.client;

import com.callelia.CalleLia;
import com.callelia.network.CalleLiaNetwork;
import com.callelia.network.ShaderPackInfo;
import com.callelia.network.ShaderStateUpdatePacket;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Periodically re-reports shader state (installed packs + active selection +
 * master enabled toggle) to the server while the client is in play, so
 * changes made after the login-time report are seen as well.
 */
@Mod.EventBusSubscriber(modid = CalleLia.MODID, value = Dist.CLIENT)
public final class ClientShaderHeartbeat {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Send interval in client ticks (20 Hz). 200 ticks ≈ 10 s. */
    private static final int INTERVAL_TICKS = 200;

    private static int tickCounter = 0;
    private static boolean connected = false;

    private ClientShaderHeartbeat() {}

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        connected = true;
        // Counter starts at the interval, so the first update goes out on
        // the first eligible tick after login.
        tickCounter = INTERVAL_TICKS;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        connected = false;
        // The counter is cleared here, and onLoggingIn sets it back to INTERVAL_TICKS.
        tickCounter = 0;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires in both the START and END phases, so only END is counted; otherwise 200
        // counts would pass in about 5 s.
        if (event.phase != TickEvent.Phase.END) return;
        if (!connected) return;
        Minecraft mc = Minecraft.m_91087_();
        // Ticks skipped by these checks do not advance the counter.
        if (mc.f_91074_ == null || mc.m_91403_() == null) return;
        if (mc.m_91091_()) return;

        // The first eligible tick after login moves the counter from 200 to 201 and sends. After
        // the reset to 0, the next send needs 200 more eligible ticks.
        if (++tickCounter < INTERVAL_TICKS) return;
        tickCounter = 0;
        sendNow();
    }

    private static void sendNow() {
        // Any Throwable is logged rather than thrown into the tick loop. The counter is already
        // reset, so the next attempt comes one interval later.
        try {
            List<ShaderPackInfo> packs = ShaderPackScanner.scan();
            IrisBridge.Snapshot shaders = IrisBridge.read();
            String activePack = shaders.activePack() == null ? "" : shaders.activePack();
            CalleLiaNetwork.CHANNEL.sendToServer(
                    new ShaderStateUpdatePacket(packs, activePack, shaders.enabled()));
            LOGGER.debug("Mod Verifier: sent shader heartbeat ({} packs, active={}, enabled={})",
                    packs.size(), activePack, shaders.enabled());
        } catch (Throwable t) {
            LOGGER.warn("Mod Verifier: shader heartbeat failed: {}", t.toString());
        }
    }
}

package com.callelia.network;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.HandshakeHandler;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * Central registration hub for the mod's networking channel.
 *
 * Registers four messages:
 *  - {@link ClientModListPacket} (PLAY, client → server)
 *  - {@link LoginRequestPacket} (LOGIN, server → client)
 *  - {@link LoginResponsePacket} (LOGIN, client → server)
 *  - {@link ShaderStateUpdatePacket} (PLAY, client → server)
 *
 * The channel accepts only {@link #PROTOCOL_VERSION} on both sides, so a
 * client or server connecting with a different value is rejected during the
 * Forge handshake.
 */
public final class CalleLiaNetwork {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Bump this on any change to these messages' wire format. Both accept-predicates test for
     * exact equality, so peers on different values fail the handshake.
     */
    public static final String PROTOCOL_VERSION = "3";

    public static final ResourceLocation CHANNEL_NAME = new ResourceLocation("callelia", "main");

    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(CHANNEL_NAME)
            .networkProtocolVersion(() -> PROTOCOL_VERSION)
            .clientAcceptedVersions(version -> PROTOCOL_VERSION.equals(version))
            .serverAcceptedVersions(version -> PROTOCOL_VERSION.equals(version))
            .simpleChannel();

    private CalleLiaNetwork() {}

    public static void register() {
        // Load NetworkConstants up-front.
        try {
            // Passing true forces the class's static initialization now rather than on first use.
            // A missing class is ignored, so message registration still runs.
            Class.forName("net.minecraftforge.network.NetworkConstants",
                    true, CalleLiaNetwork.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Ignored.
        }

        // Discriminators come from registration order, so both sides must register the same
        // messages in the same order. Append new messages at the end, or the ids of later ones
        // shift.
        int id = 0;

        // PLAY-phase from client → server: client declares its mod list.
        CHANNEL.messageBuilder(ClientModListPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ClientModListPacket::decode)
                .encoder((msg, buf) -> msg.encode(buf))
                .consumerNetworkThread(ClientModListPacket::handle)
                .add();

        // LOGIN-phase from server → client: "tell me your mods".
        CHANNEL.messageBuilder(LoginRequestPacket.class, id++, NetworkDirection.LOGIN_TO_CLIENT)
                .loginIndex(LoginRequestPacket::getAsInt, LoginRequestPacket::setLoginIndex)
                .decoder(LoginRequestPacket::decode)
                .encoder((msg, buf) -> msg.encode(buf))
                .consumerNetworkThread(LoginRequestPacket::handle)
                .buildLoginPacketList(CalleLiaNetwork::buildLoginRequestList)
                .add();

        // LOGIN-phase from client → server: client replies with its mod list.
        CHANNEL.messageBuilder(LoginResponsePacket.class, id++, NetworkDirection.LOGIN_TO_SERVER)
                .loginIndex(LoginResponsePacket::getAsInt, LoginResponsePacket::setLoginIndex)
                .decoder(LoginResponsePacket::decode)
                .encoder((msg, buf) -> msg.encode(buf))
                .consumerNetworkThread(HandshakeHandler.indexFirst(LoginResponsePacket::handle))
                .add();

        // PLAY-phase from client → server: live shader state changes.
        CHANNEL.messageBuilder(ShaderStateUpdatePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ShaderStateUpdatePacket::decode)
                .encoder((msg, buf) -> msg.encode(buf))
                .consumerNetworkThread(ShaderStateUpdatePacket::handle)
                .add();
    }

    /**
     * Build the list of login packets the server should send to a connecting
     * client. Skips local connections. Otherwise this enqueues one login
     * packet that the client will respond to.
     */
    private static List<Pair<String, LoginRequestPacket>> buildLoginRequestList(boolean isLocal) {
        // Local connections get no request, so no LoginResponsePacket arrives and nothing is
        // validated at login for them.
        if (isLocal) {
            LOGGER.debug("Mod Verifier: skipping login request for local connection");
            return Collections.emptyList();
        }

        LOGGER.debug("Mod Verifier: queueing LoginRequestPacket for incoming client");
        // Exactly one request goes out per remote connection. The string only labels this packet
        // in the login list.
        return Collections.singletonList(Pair.of("CalleLia:LoginRequest", new LoginRequestPacket()));
    }
}

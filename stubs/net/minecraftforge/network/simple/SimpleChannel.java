/*
 * Stand-in for Forge 47's SimpleChannel. It keeps each registered message; a
 * message that crosses from one side to the other is encoded into a
 * FriendlyByteBuf, decoded on the receiving side and handed to its consumer
 * with a Context of that side.
 */
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Runs entirely within one process: a message sent on this channel is encoded, decoded and handed
 * to its consumer on the calling thread before the send returns, whereas Forge carries packets
 * over a real connection to the network thread of the receiving side.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> networkProtocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                         Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public ResourceLocation name() {
        return name;
    }

    /** Both sides run this channel: each must accept the version the other announces. */
    public boolean versionsMatch() {
        // A single version string is tested against both predicates in place; in Forge, each end
        // tests the version that the other end announces over the connection.
        String version = networkProtocolVersion.get();
        return clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    /** Answers a login message over the connection it arrived on. */
    public <M> void reply(M msg, NetworkEvent.Context ctx) {
        sendTo(msg, ctx.getNetworkManager(), NetworkDirection.LOGIN_TO_SERVER);
    }

    /** Sends a play message from the client to the server it is connected to. */
    public <M> void sendToServer(M msg) {
        sendTo(msg, Minecraft.m_91087_().m_91403_(), NetworkDirection.PLAY_TO_SERVER);
    }

    /** Sends the login messages this channel builds for a connecting client, each under a new index. */
    public void sendLoginMessages(Connection server, boolean isLocal, IntSupplier nextIndex) {
        for (Message<?> message : byId.values()) {
            sendLoginMessages(message, server, isLocal, nextIndex);
        }
    }

    private <M> void sendLoginMessages(Message<M> message, Connection server, boolean isLocal, IntSupplier nextIndex) {
        if (message.loginPacketBuilder == null) return;
        for (Pair<String, M> packet : message.loginPacketBuilder.apply(isLocal)) {
            message.loginIndexSetter.accept(packet.getValue(), nextIndex.getAsInt());
            sendTo(packet.getValue(), server, NetworkDirection.LOGIN_TO_CLIENT);
        }
    }

    private <M> void sendTo(M msg, Connection from, NetworkDirection direction) {
        @SuppressWarnings("unchecked")
        Message<M> message = (Message<M>) byType.get(msg.getClass());
        if (message == null || message.direction != direction) {
            throw new IllegalStateException(msg.getClass().getSimpleName() + " is not registered for " + direction);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(message.id);
        if (message.loginIndexGetter != null) buf.m_130130_(message.loginIndexGetter.apply(msg));
        message.encoder.accept(msg, buf);
        // The receiving Message is found by the id just written into the buffer, so its consumer
        // has already run when this method returns.
        byId.get(buf.m_130242_()).receive(buf, from.getPeer());
    }

    private static final class Message<M> {
        private final int id;
        private final NetworkDirection direction;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        private Function<M, Integer> loginIndexGetter;
        private BiConsumer<M, Integer> loginIndexSetter;
        private Function<Boolean, List<Pair<String, M>>> loginPacketBuilder;

        private Message(int id, NetworkDirection direction) {
            this.id = id;
            this.direction = direction;
        }

        private void receive(FriendlyByteBuf buf, Connection to) {
            int loginIndex = loginIndexGetter != null ? buf.m_130242_() : 0;
            M msg = decoder.apply(buf);
            if (loginIndexSetter != null) loginIndexSetter.accept(msg, loginIndex);
            NetworkEvent.Context ctx = new NetworkEvent.Context(to);
            consumer.accept(msg, () -> ctx);
        }
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final Message<M> message;

        private MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.message = new Message<>(id, direction);
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            message.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            message.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            message.consumer = consumer;
            return this;
        }

        public MessageBuilder<M> loginIndex(Function<M, Integer> getter, BiConsumer<M, Integer> setter) {
            message.loginIndexGetter = getter;
            message.loginIndexSetter = setter;
            return this;
        }

        public MessageBuilder<M> buildLoginPacketList(Function<Boolean, List<Pair<String, M>>> builder) {
            message.loginPacketBuilder = builder;
            return this;
        }

        /** Registers the message; a message registered again under the same id replaces the first. */
        public void add() {
            byId.put(message.id, message);
            byType.put(type, message);
        }
    }
}

/*
 * Stand-in for Forge 47's HandshakeHandler: the server's login phase of one
 * connection. It checks each channel's protocol version, sends the login
 * messages every channel builds, and tracks their indexes until answered.
 */
package net.minecraftforge.network;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.simple.SimpleChannel;

public class HandshakeHandler {
    private static final Map<Connection, HandshakeHandler> ACTIVE = new ConcurrentHashMap<>();

    private final Set<Integer> pending = ConcurrentHashMap.newKeySet();
    private int nextIndex;

    private HandshakeHandler() {}

    /**
     * Runs the login phase on the server's end of {@code connection}; true when
     * the connection is still open and every login message was answered.
     */
    public static boolean handleLogin(Connection connection, boolean isLocal) {
        HandshakeHandler handler = new HandshakeHandler();
        ACTIVE.put(connection, handler);
        try {
            for (SimpleChannel channel : NetworkRegistry.channels()) {
                if (!channel.versionsMatch()) {
                    connection.m_129507_(Component.m_237113_("Channel " + channel.name() + " version mismatch"));
                    return false;
                }
                channel.sendLoginMessages(connection, isLocal, handler::track);
            }
            if (!handler.pending.isEmpty()) connection.m_129507_(Component.m_237113_("Timed out"));
            return connection.isConnected();
        } finally {
            ACTIVE.remove(connection);
        }
    }

    private int track() {
        int index = nextIndex++;
        pending.add(index);
        return index;
    }

    /** Wraps a login reply's handler: the reply's index is acknowledged before the handler runs. */
    public static <M extends IntSupplier> BiConsumer<M, Supplier<NetworkEvent.Context>> indexFirst(
            HandshakeTaskHandler<M> task) {
        return (msg, ctx) -> {
            HandshakeHandler handler = ACTIVE.get(ctx.get().getNetworkManager());
            if (handler == null || !handler.pending.remove(msg.getAsInt())) {
                throw new IllegalStateException("Login reply with unknown index " + msg.getAsInt());
            }
            task.accept(handler, msg, ctx);
        };
    }

    @FunctionalInterface
    public interface HandshakeTaskHandler<M> {
        void accept(HandshakeHandler handler, M msg, Supplier<NetworkEvent.Context> ctx);
    }
}

package com.callelia.network;

import com.callelia.client.ClientLoginHandler;
import com.mojang.logging.LogUtils;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * S→C login-phase packet asking the client to respond with its mod list.
 * Empty payload — just a signal.
 *
 * Client handler replies with a {@link LoginResponsePacket} carrying the
 * actual mod list.
 */
public class LoginRequestPacket implements IntSupplier {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Assigned by the network stack. */
    private int loginIndex;

    public LoginRequestPacket() {}

    public void encode(FriendlyByteBuf buf) {
        // empty payload — marker only
    }

    /**
     * Nothing is read because encode writes nothing. Adding a field means changing both methods.
     */
    public static LoginRequestPacket decode(FriendlyByteBuf buf) {
        return new LoginRequestPacket();
    }

    @Override
    public int getAsInt() {
        // The channel registration reads the login index through this method and writes it through
        // setLoginIndex. The stored value is what handle logs.
        return loginIndex;
    }

    public void setLoginIndex(int idx) {
        this.loginIndex = idx;
    }

    public static void handle(LoginRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        LOGGER.debug("Mod Verifier: client received LoginRequestPacket (index {})", msg.loginIndex);
        NetworkEvent.Context ctx = ctxSupplier.get();
        // This runs on the network thread: the channel registers it with consumerNetworkThread and
        // nothing here is enqueued.
        ctx.setPacketHandled(true);
        // Delegate to the client-only reply path.
        ClientLoginHandler.respond(msg, ctx);
    }
}

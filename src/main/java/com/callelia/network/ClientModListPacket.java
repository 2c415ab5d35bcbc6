/*
 * Carries a client's installed mod list to the server during play. The client builds the packet
 * from a list of ClientModInfo entries, encode writes a count and then each entry, and decode
 * reads them back in the same order. The handler records the list against the sending player on
 * the main server thread.
 */
package com.callelia.network;

import com.callelia.server.ClientModStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S play packet carrying the full list of installed client mods.
 *
 * The server stores the list keyed by the player UUID.
 */
public class ClientModListPacket {

    private final List<ClientModInfo> mods;

    public ClientModListPacket(List<ClientModInfo> mods) {
        this.mods = mods;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(mods.size());
        for (ClientModInfo m : mods) {
            m.encode(buf);
        }
    }

    /**
     * A negative count gives capacity 0 and no loop passes. A huge count is capped by the bytes
     * left, so 1,000,000 with 40 readable bytes preallocates only 40 slots.
     */
    public static ClientModListPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<ClientModInfo> mods = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes())));
        for (int i = 0; i < n; i++) {
            mods.add(ClientModInfo.decode(buf));
        }
        return new ClientModListPacket(mods);
    }

    /**
     * The view wraps the list given to the constructor, so later changes to that list show
     * through.
     */
    public List<ClientModInfo> getMods() {
        return Collections.unmodifiableList(mods);
    }

    public static void handle(ClientModListPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        // The lookup and store are queued rather than run here, so they happen on the main thread.
        // A null sender skips the store.
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender != null) {
                ClientModStore.record(sender.m_20148_(), msg.getMods());
            }
        });
    }
}

/*
 * Checks that decoding tolerates odd input. A login response that stops after its mod list decodes
 * with an empty loader, no shader packs, no active pack and shaders off. A shader pack sent with a
 * negative size comes back with size 0.
 */
package com.callelia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The wire format's tolerant edges. */
class PacketsTest {
    @Test
    void olderClientsAndNegativeSizesDecodeWithDefaults() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(1);
        // Nothing is written after this mod entry, so every field after the mod list has to take
        // its default.
        new ClientModInfo("jei", "15.2").encode(buf);
        LoginResponsePacket older = LoginResponsePacket.decode(buf);
        assertEquals(List.of(new ClientModInfo("jei", "15.2")), older.getMods());
        assertEquals(List.of("", List.of(), ""),
                List.of(older.getLoader(), older.getShaderPacks(), older.getActiveShaderPack()));
        assertFalse(older.isShadersEnabled());

        new ShaderPackInfo("pack", "aa", -5).encode(buf);
        assertEquals(new ShaderPackInfo("pack", "aa", 0), ShaderPackInfo.decode(buf));
    }
}

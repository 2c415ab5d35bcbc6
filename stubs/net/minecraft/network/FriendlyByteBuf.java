/*
 * Stand-in for Minecraft 1.20.1's FriendlyByteBuf: wraps a netty ByteBuf and
 * holds only what the mod calls, under its SRG names, in Minecraft's wire format.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** {@code writeVarInt}: seven bits a byte, low bits first, high bit set while more follow. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** {@code readVarInt}: at most five bytes. */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** {@code writeVarLong}. */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    /** {@code readVarLong}: at most ten bytes. */
    public long m_130258_() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** {@code writeUtf(text, maxLength)}: the UTF-8 byte count as a var-int, then the bytes. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** {@code readUtf(maxLength)}: fails on a string longer than {@code maxLength}. */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String text = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public int readableBytes() {
        return source.readableBytes();
    }
}

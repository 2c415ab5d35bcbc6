/*
 * Stand-in for Minecraft 1.20.1's ClientboundLoginDisconnectPacket: the packet
 * that tells a client in the login phase why it is disconnected.
 */
package net.minecraft.network.protocol.login;

import net.minecraft.network.chat.Component;

public record ClientboundLoginDisconnectPacket(Component reason) {
}

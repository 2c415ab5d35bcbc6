/*
 * Stand-in for Forge 47's ClientPlayerNetworkEvent: posted on the client when
 * it enters (LoggingIn) or leaves (LoggingOut) a server's world.
 */
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    private ClientPlayerNetworkEvent() {}

    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}

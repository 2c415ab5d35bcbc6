/*
 * Stand-in for Forge 47's ServerAboutToStartEvent, posted by
 * ServerLifecycleHooks before the server loads its worlds.
 */
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}

/*
 * Example host: does Forge's part for CalleLia with the Minecraft/Forge stand-in
 * in stubs/. It loads the mod as Forge would, starts a server and reads console
 * lines; a client in the same process joins the server, plays ticks and leaves.
 *
 * Options: --game-dir DIR (default run) and --mod ID@VERSION=JAR (repeatable),
 * which loads a mod as if that jar were in mods/.
 * Console: op NAME, join NAME, tick N, leave, store NAME, stop, and the
 * mod's commands (callelia ... or /callelia ...), run as the server console.
 */

import com.callelia.CalleLia;
import com.callelia.client.ClientNetworkHandler;
import com.callelia.client.ClientShaderHeartbeat;
import com.callelia.network.ClientModInfo;
import com.callelia.network.ShaderPackInfo;
import com.callelia.server.ClientModStore;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.HandshakeHandler;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.minecraftforge.versions.forge.ForgeVersion;

/**
 * Runs CalleLia and a client in one process and drives them from console lines. The constructor
 * does all the start-up, so handle only works on a constructed host. At most one player is joined
 * at a time, held in player.
 */
public final class ForgeHost {
    /**
     * All output goes here: each echoed input line, messages sent to the player, kicks, store
     * dumps and the feedback of every command run as the console.
     */
    private final PrintStream out;
    private final MinecraftServer server = new MinecraftServer();
    /**
     * Starts empty and is filled by whatever handles the RegisterCommandsEvent posted at the end
     * of the constructor; handle sends callelia lines here.
     */
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /**
     * Permission level 4 passes any m_6761_ check up to level 4, so the console can run the
     * operator-only callelia commands, which ask for level 2.
     */
    private final CommandSourceStack console;
    /**
     * Null while nobody is joined. join sets it only after the handshake succeeds, and disconnect
     * clears it; leave and tick check it before using it.
     */
    private ServerPlayer player;
    /**
     * Each join takes the next port for the server end's remote address, so successive connections
     * get distinct addresses: 50000, then 50001, and so on.
     */
    private int nextPort = 50000;

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        List<IModInfo> mods = new ArrayList<>();
        // Options come in pairs, so i steps by two; a lone trailing option such as a final --mod
        // with no value throws before the switch reads past the array.
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 == args.length) throw new IllegalArgumentException(args[i] + " needs a value");
            switch (args[i]) {
                case "--game-dir" -> gameDir = Path.of(args[i + 1]);
                case "--mod" -> mods.add(parseMod(args[i + 1]));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        // When the callelia.jar property is unset, the mod is listed with a null jar path.
        String jar = System.getProperty("callelia.jar");
        ForgeHost host = new ForgeHost(gameDir, mods, jar == null ? null : Path.of(jar), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading stops at end of input, or when handle returns false for a bare stop.
        for (String line = in.readLine(); line != null && host.handle(line); line = in.readLine()) {
            // each line is handled in the loop's condition
        }
    }

    /** A mod given as {@code ID@VERSION=JAR}. */
    public static IModInfo parseMod(String spec) {
        int at = spec.indexOf('@');
        int eq = spec.indexOf('=', at + 1);
        // at < 1 rejects both a missing '@' (-1) and an empty id (0).
        if (at < 1 || eq < 0) throw new IllegalArgumentException("--mod takes ID@VERSION=JAR, not " + spec);
        return ModList.mod(spec.substring(0, at), spec.substring(at + 1, eq), Path.of(spec.substring(eq + 1)));
    }

    /**
     * Forge's start, in its order: the paths, the mod list, the {@code @Mod}
     * class, the client's {@code @Mod.EventBusSubscriber} classes, server start.
     */
    public ForgeHost(Path gameDir, List<IModInfo> extraMods, Path modJar, PrintStream out) {
        this.out = out;
        // Command feedback arrives as a Component and is printed as plain text through getString.
        this.console = new CommandSourceStack(4, message -> out.println(message.getString()));
        FMLPaths.loadAbsolutePaths(gameDir);
        List<IModInfo> mods = new ArrayList<>(List.of(
                ModList.mod("minecraft", "1.20.1", null),
                ModList.mod("forge", ForgeVersion.getVersion(), null),
                ModList.mod(CalleLia.MODID, "1.0.0", modJar)));
        // Extra mods go after minecraft, forge and CalleLia in the list handed to ModList.
        mods.addAll(extraMods);
        ModList.of(mods);
        new CalleLia();
        MinecraftForge.EVENT_BUS.register(ClientNetworkHandler.class);
        MinecraftForge.EVENT_BUS.register(ClientShaderHeartbeat.class);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        // Posted last, after server start, so the commands map is filled before the first handle
        // call.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    /** Handles one console line; false once the server stops. */
    public boolean handle(String line) {
        out.println("> " + line);
        // An empty or blank line splits to [""] and reaches "Unknown command". A line of three or
        // more words leaves arg null, so "op a b" is also unknown.
        String[] words = line.trim().split("\\s+");
        String arg = words.length == 2 ? words[1] : null;
        // Only a bare "stop" ends the loop; "stop now" falls through to "Unknown command".
        if (words[0].equals("stop") && arg == null) return false;
        if (words[0].equals("callelia") || words[0].equals("/callelia")) {
            try {
                // The dispatcher gets the trimmed line without its leading slash. A bare
                // "callelia" stops on a node with no command and prints "Unknown or incomplete
                // command at position 8".
                commands.execute(line.trim().replaceFirst("^/", ""), console);
            } catch (CommandSyntaxException e) {
                out.println(e.getMessage());
            }
        } else if (words[0].equals("op") && arg != null) {
            server.m_6846_().m_5749_(new GameProfile(UUIDUtil.createOfflinePlayerUUID(arg), arg));
        } else if (words[0].equals("join") && arg != null) {
            join(arg);
        } else if (words[0].equals("tick") && arg != null && arg.matches("\\d{1,6}")) {
            tick(Integer.parseInt(arg));
        } else if (words[0].equals("leave") && arg == null && player != null) {
            // The name is read first because disconnect sets player to null.
            String name = player.m_36316_().getName();
            disconnect();
            out.println(name + " left the game");
        } else if (words[0].equals("store") && arg != null) {
            store(arg);
        } else {
            out.println("Unknown command");
        }
        return true;
    }

    /** A remote client named {@code name} connects to this offline-mode server. */
    private void join(String name) {
        // A new join first logs out the current player, client side included.
        if (player != null) disconnect();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The server end prints only the chat Components it sends to this player; it drops all
        // other packets.
        Connection serverEnd = new Connection(new InetSocketAddress(loopback, nextPort++), packet -> {
            if (packet instanceof Component chat) out.println("[to " + name + "] " + chat.getString());
        });
        Connection clientEnd = new Connection(new InetSocketAddress(loopback, 25565), packet -> {});
        Connection.link(serverEnd, clientEnd);
        new ServerLoginPacketListenerImpl(serverEnd, new GameProfile(null, name));
        // On a refused handshake, the reason stored on the server end is printed and player stays
        // null, so no login events are posted.
        if (!HandshakeHandler.handleLogin(serverEnd, false)) {
            out.println(name + " was kicked: " + serverEnd.getDisconnectedReason().getString());
            return;
        }
        // The UUID is derived from the name the same way op and store derive it, so store NAME
        // looks up this player's entries.
        GameProfile profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        player = new ServerPlayer(server, profile);
        // This constructor sets player.f_8906_ and the connection's listener, which tick later
        // uses to reach the server end.
        new ServerGamePacketListenerImpl(serverEnd, player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // The server-side login event goes first, then the client world and the client LoggingIn
        // event; disconnect undoes these in the reverse order.
        Minecraft.m_91087_().setWorld(new Player(profile), clientEnd, false);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        out.println(name + " joined the game");
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            // After each posted tick, the server end is checked. Once it is disconnected, the kick
            // is reported and the player is removed, so the rest of the ticks run with player
            // null.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            Connection connection = player == null ? null : player.f_8906_.f_9742_;
            if (connection != null && !connection.isConnected()) {
                out.println(player.m_36316_().getName() + " was kicked: " + connection.getDisconnectedReason().getString());
                disconnect();
            }
        }
    }

    /** The client leaves the world, then the server lets the player go. */
    private void disconnect() {
        // The client leaves first; player is cleared last because PlayerLoggedOutEvent still needs
        // it.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Minecraft.m_91087_().setWorld(null, null, false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player = null;
    }

    private void store(String name) {
        UUID uuid = UUIDUtil.createOfflinePlayerUUID(name);
        List<ClientModInfo> mods = ClientModStore.get(uuid);
        ClientModStore.ShaderState shaders = ClientModStore.getShaders(uuid);
        // A null from both lookups means nothing is stored under that name's UUID.
        if (mods == null && shaders == null) {
            out.println("store: nothing for " + name);
            return;
        }
        if (mods != null) {
            // With two stored mods the line reads, for example, "store: 2 mods: a, b", with ids in
            // the list's order.
            out.println("store: " + mods.size() + " mods: "
                    + mods.stream().map(ClientModInfo::modId).collect(Collectors.joining(", ")));
        }
        if (shaders != null) {
            out.println("store: shaders active=" + shaders.activePack() + " enabled=" + shaders.enabled());
            for (ShaderPackInfo pack : shaders.packs()) {
                out.println("store:   " + pack.name() + " " + pack.sha256());
            }
        }
    }
}

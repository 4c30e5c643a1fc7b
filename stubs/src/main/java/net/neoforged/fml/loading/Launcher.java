// Stand-in for the game's start (NeoForge's loader and Minecraft's main): runs inside GameClassLoader (mods' mixins applied), constructs the mods with a real mod bus, posts the registration and lifecycle events, and runs an integrated server with one player at 20 TPS.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import com.melmetec.filmcraft.Filmcraft;
import com.mojang.authlib.GameProfile;

import io.github.mortuusars.exposure.Exposure;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.mixin.GameClassLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.GameData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Launcher {
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
    public static IEventBus modBus;
    public static MinecraftServer server;
    public static ServerPlayer player;
    private static boolean modsLoaded;

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        Dist dist = Dist.DEDICATED_SERVER;
        Path gameDir = Path.of("run");
        long ticks = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dist" -> dist = "server".equals(args[i + 1]) ? Dist.DEDICATED_SERVER : Dist.CLIENT;
                case "--game-dir" -> gameDir = Path.of(args[i + 1]);
                case "--ticks" -> ticks = Long.parseLong(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (!(Launcher.class.getClassLoader() instanceof GameClassLoader)) {
            // NeoForge's part: the game runs inside the class loader that applies the mods' mixins.
            GameClassLoader.get(dist).call(Launcher.class.getName(), "main", (Object) args);
            return;
        }
        start(dist, gameDir);
        player.connection.setSink(message -> {
            if (message instanceof ServerGamePacketListenerImpl.SystemMessage chat) System.out.println(chat.message().getString());
        });
        AtomicBoolean inputClosed = new AtomicBoolean();
        Thread input = new Thread(() -> readInput(inputClosed), "Console input");
        input.setDaemon(true);
        input.start();
        for (long tick = 0; ticks < 0 ? !inputClosed.get() : tick < ticks; tick++) {
            long next = System.nanoTime() + 50_000_000L;
            server.tickServer();
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        server.stopServer();
        System.out.println("Stopped after " + server.getTickCount() + " ticks");
        System.exit(0);
    }

    /** Loads the mods once per process, then starts a server in gameDir with one player logged in. */
    public static void start(Dist dist, Path gameDir) {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        if (!modsLoaded) {
            modsLoaded = true;
            modBus = BusBuilder.builder().build();
            Exposure.init(modBus);
            new Filmcraft(modBus, new ModContainer(Filmcraft.MOD_ID, modBus));
            GameData.postRegisterEvents(modBus);
            modBus.post(new RegisterPayloadHandlersEvent());
            CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(true, null);
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                        BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab));
                BuildCreativeModeTabContentsEvent.buildContents(tab, key, parameters, modBus);
            }
        }
        server = new MinecraftServer(gameDir.toAbsolutePath(), dist == Dist.DEDICATED_SERVER);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        player = new ServerPlayer(server, server.overworld(), new GameProfile(PLAYER_ID, "Player"));
        server.getPlayerList().placeNewPlayer(player);
    }

    /** A line starting with / is the player's command; any other line is the player's chat. */
    public static void handleLine(String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        } else if (!line.isBlank()) {
            player.connection.handleChat(line);
        }
    }

    private static void readInput(AtomicBoolean closed) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String typed = line;
                server.execute(() -> handleLine(typed));
            }
        } catch (IOException ignored) {
            // A closed console ends the input like end of file.
        }
        closed.set(true);
    }
}

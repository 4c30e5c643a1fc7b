// Stand-in for Minecraft's MinecraftServer: one plain server with an overworld, player list, task queue and a tickServer() posting NeoForge tick events.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements Executor {
    private static final int AUTOSAVE_INTERVAL = 6000;

    private final Path gameDirectory;
    private final Path worldPath;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private boolean stopped;
    private int tickCount;

    /** Creates the server with its world in gameDirectory/world; the calling thread is the server thread. */
    public MinecraftServer(Path gameDirectory, boolean dedicated) {
        this.gameDirectory = gameDirectory;
        this.worldPath = gameDirectory.resolve("world");
        this.dedicated = dedicated;
        this.serverThread = Thread.currentThread();
        try {
            Files.createDirectories(worldPath.resolve("data"));
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not create world folder " + worldPath, exception);
        }
        // Only the overworld is created, whereas vanilla builds a ServerLevel for every dimension
        // of the world, normally including the nether and the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldPath.resolve("data")));
        this.playerList = new PlayerList(this);
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public boolean isDedicatedServer() { return dedicated; }
    public boolean isSingleplayer() { return !dedicated; }
    /**
     * This is always false here, even for a dedicated server; vanilla's dedicated server answers
     * true, and an integrated one answers whether it is open to LAN.
     */
    public boolean isPublished() { return false; }
    public WorldData getWorldData() { return () -> worldPath.getFileName().toString(); }
    public boolean isRunning() { return running; }
    public boolean isStopped() { return stopped; }
    public int getTickCount() { return tickCount; }
    public Path getServerDirectory() { return gameDirectory; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Thread getRunningThread() { return serverThread; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread, otherwise queues it for the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread() || stopped) task.run();
        else pendingTasks.add(task);
    }

    /** Queues the task for the next tick, even on the server thread. */
    public void tell(Runnable task) { pendingTasks.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) return CompletableFuture.completedFuture(task.get());
        return CompletableFuture.supplyAsync(task, this);
    }

    public void runAllTasks() {
        // Only the tasks queued when the call starts are run, so a task queued by one of them
        // waits for the next call; vanilla's runAllTasks keeps polling until the queue is empty.
        for (int remaining = pendingTasks.size(); remaining > 0; remaining--) {
            Runnable task = pendingTasks.poll();
            if (task == null) break;
            task.run();
        }
    }

    public void tickServer() { tickServer(() -> false); }

    /** One server tick on the calling thread: queued tasks, Pre event, levels, player ticks, autosave, Post event. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        for (ServerPlayer player : playerList.getPlayers().toArray(new ServerPlayer[0])) {
            if (!player.isRemoved()) player.connection.tick();
        }
        if (tickCount % AUTOSAVE_INTERVAL == 0) saveEverything();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    public void saveEverything() {
        // Only the levels' chunk data is saved, whereas vanilla's saveEverything also saves player
        // data.
        for (ServerLevel level : levels.values()) level.getChunkSource().save(true);
    }

    /** Logs every player out, saves the worlds' data and posts ServerStoppedEvent (once). */
    public void stopServer() {
        if (stopped) return;
        running = false;
        runAllTasks();
        playerList.removeAll();
        saveEverything();
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    /**
     * waitForShutdown is ignored, whereas vanilla joins the server thread when it is true.
     */
    public void halt(boolean waitForShutdown) { running = false; }
}

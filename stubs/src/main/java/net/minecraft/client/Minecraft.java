// Stand-in for Minecraft's Minecraft: the client singleton (options, window, font, player, level, screen, task queue) with a plain constructor and runTick() for the launcher: one client tick (crosshair pick, key bindings with the mouse buttons' attack and use), then one frame (world by GameRenderer, then HUD and screen).
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft implements Executor {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    private final Window window = new Window(854, 480);
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final TextureManager textureManager;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer(20.0F, 0L, msPerTick -> msPerTick);
    private final Thread gameThread;
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private int reentrantCount;
    private long frameClockMs;
    private RenderTarget mainRenderTarget;
    private SoundManager soundManager;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private Entity cameraEntity;
    private boolean pause;
    private GuiGraphics lastFrameGraphics;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    /** The launcher's constructor: the calling thread becomes the client (and render) thread; the instance becomes Minecraft.getInstance(). */
    public Minecraft(Path gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory.toFile();
        this.gameThread = Thread.currentThread();
        this.options = new Options(this, this.gameDirectory);
        this.window.setGuiScale(window.calculateScale(options.guiScale().get(), false));
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.gui = new Gui(this);
        this.textureManager = new TextureManager(resourceManager);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
    }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public static Minecraft getInstance() { return instance; }

    // ---- tasks on the client thread ----

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    /** Runs at once on the client thread outside another task; otherwise queued for the next runAllTasks. */
    @Override
    public void execute(Runnable task) {
        if (reentrantCount > 0 || !isSameThread()) tell(task);
        else task.run();
    }

    public void tell(Runnable task) { pendingRunnables.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.supplyAsync(() -> {
            task.run();
            return null;
        }, this);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    public void runAllTasks() {
        for (Runnable task = pendingRunnables.poll(); task != null; task = pendingRunnables.poll()) {
            reentrantCount++;
            try {
                task.run();
            } finally {
                reentrantCount--;
            }
        }
    }

    // ---- the loop ----

    /** One pass of the game loop: queued tasks, one client tick (50 ms of game time), then one frame. */
    public void runTick(boolean renderLevel) {
        runAllTasks();
        // Game time moves a fixed 50 ms per pass instead of following the wall clock as in the
        // game; at 20 ticks a second that is 50 / 50 = 1 tick, so each pass ticks exactly once.
        frameClockMs += 50L;
        int ticks = timer.advanceTime(frameClockMs, true);
        // Only the open screen can pause here; the game also pauses for an overlay that pauses the
        // game.
        pause = hasSingleplayerServer() && screen != null && screen.isPauseScreen() && !singleplayerServer.isPublished();
        timer.updatePauseState(pause);
        for (int i = 0; i < Math.min(10, ticks); i++) tick();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        gameRenderer.render(timer, renderLevel);
        renderGui();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
    }

    private void renderGui() {
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        float partialTick = timer.getGameTimeDeltaPartialTick(false);
        if (level != null && player != null) gui.render(graphics, timer);
        if (screen != null) {
            int mouseX = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            screen.render(graphics, mouseX, mouseY, partialTick);
        }
        lastFrameGraphics = graphics;
    }

    /** What the last frame's HUD and screen drew (text, blits, tooltips), for tests. */
    public GuiGraphics lastFrameGraphics() { return lastFrameGraphics; }

    /** One client tick: screen or key bindings, then the level and its entities (not while paused). */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (!pause) gameRenderer.pick(1.0F);
        if (screen != null) screen.tick();
        else if (player != null) handleKeybinds();
        if (level != null && !pause) {
            level.tickEntities();
            level.tick(() -> true);
        }
        if (soundManager != null) soundManager.tick(pause);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Acts only on queued clicks, so holding the use or attack key does nothing more; the game
     * repeats use every few ticks while the key is held and keeps breaking a block while attack is
     * held.
     */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        while (options.keyInventory.consumeClick()) setScreen(new InventoryScreen(player));
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) player.getInventory().selected = i;
        }
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
    }

    /** Left button: breaks the block under the crosshair. */
    private void startAttack() {
        // An entity under the crosshair only gets a swing here, while the game attacks it through
        // the game mode; a missed swing here also leaves the attack cooldown alone.
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
        }
        player.swing(InteractionHand.MAIN_HAND);
    }

    /** Right button, for each hand until one acts: the entity or block under the crosshair, else the held item. */
    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            InteractionResult result = InteractionResult.PASS;
            if (hitResult instanceof EntityHitResult hit) {
                // Only interact is tried; the game first tries interactAt with the exact hit point
                // and falls back to interact, so entities that answer interactAt act only in the
                // game.
                result = gameMode.interact(player, hit.getEntity(), hand);
            } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                result = gameMode.useItemOn(player, hand, hit);
                if (result == InteractionResult.FAIL) return;
            }
            if (!result.consumesAction() && !stack.isEmpty()) result = gameMode.useItem(player, hand);
            if (result.consumesAction()) {
                if (result.shouldSwing()) player.swing(hand);
                return;
            }
        }
    }

    // ---- screens ----

    public void setScreen(Screen guiScreen) {
        Screen old = screen;
        // A null screen stays null even with no level or with a dead player; in those cases the
        // game opens the title screen or the death screen instead.
        if (guiScreen != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, guiScreen));
            if (event.isCanceled()) return;
            guiScreen = event.getNewScreen();
        }
        if (old != null && guiScreen != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = guiScreen;
        if (screen != null) {
            screen.added();
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            if (soundManager != null) soundManager.resume();
            mouseHandler.grabMouse();
        }
    }

    public void pauseGame(boolean pauseOnly) {
        if (screen == null) setScreen(new PauseScreen(!pauseOnly));
    }

    public boolean isPaused() { return pause; }

    // ---- world and connection ----

    /** Switches the client to a level (joining or changing dimension). */
    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    /** Leaves the world: posts LoggingOut, closes the screen, forgets level, player and game mode. */
    public void disconnect() {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        setScreen(null);
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
        hitResult = null;
        crosshairPickEntity = null;
        singleplayerServer = null;
        currentServer = null;
    }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    /** Set by the launcher when it starts the integrated server for this client. */
    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    public boolean isSingleplayer() { return singleplayerServer != null && !singleplayerServer.isPublished(); }
    public ServerData getCurrentServer() { return currentServer; }
    public void setCurrentServer(ServerData serverData) { this.currentServer = serverData; }

    public Entity getCameraEntity() { return cameraEntity; }
    public void setCameraEntity(Entity viewingEntity) { this.cameraEntity = viewingEntity; }

    // ---- subsystems ----

    public Window getWindow() { return window; }

    public RenderTarget getMainRenderTarget() {
        if (mainRenderTarget == null) mainRenderTarget = new MainTarget(window.getWidth(), window.getHeight());
        return mainRenderTarget;
    }

    public DeltaTracker getTimer() { return timer; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public TextureManager getTextureManager() { return textureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }

    /** Started on first use (opens the OpenAL device). */
    public synchronized SoundManager getSoundManager() {
        if (soundManager == null) soundManager = new SoundManager(options);
        return soundManager;
    }
}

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
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.List;
import net.minecraft.network.chat.Component;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Launcher {
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
    public static IEventBus modBus;
    public static MinecraftServer server;
    public static ServerPlayer player;
    public static Minecraft minecraft;
    public static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers = new HashMap<>();
    public static Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    private static boolean modsLoaded;

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        Dist dist = Dist.DEDICATED_SERVER;
        Path gameDir = Path.of("run");
        long ticks = -1;
        // Unlike Minecraft's launch options, only --dist, --game-dir and --ticks are read here,
        // each as a name followed by its value; any other name throws, and a last name with no
        // value after it is skipped.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                // Any value other than server, such as client, picks the client.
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
        if (minecraft == null) {
            player.connection.setSink(message -> {
                if (message instanceof ServerGamePacketListenerImpl.SystemMessage chat) System.out.println(chat.message().getString());
            });
        }
        Component lastPrinted = null;
        AtomicBoolean inputClosed = new AtomicBoolean();
        Thread input = new Thread(() -> readInput(inputClosed), "Console input");
        input.setDaemon(true);
        input.start();
        // Server and client tick in turn on this one thread, one step per 50 ms (20 ticks a
        // second), whereas Minecraft runs its integrated server on a thread of its own; without
        // --ticks the loop ends when console input closes.
        for (long tick = 0; ticks < 0 ? !inputClosed.get() : tick < ticks; tick++) {
            long next = System.nanoTime() + 50_000_000L;
            tick();
            List<Component> chat = minecraft == null ? List.of() : minecraft.gui.getChat().messages();
            for (int i = lastPrinted == null ? 0 : chat.lastIndexOf(lastPrinted) + 1; i < chat.size(); i++) {
                lastPrinted = chat.get(i);
                System.out.println(lastPrinted.getString());
            }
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
        // Mods are built and their registration events posted only on the first call, one after
        // another on this thread; later calls reuse the same mod bus and registries and only make
        // a new server and player.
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
        if (dist == Dist.CLIENT && minecraft == null) setUpClient(gameDir);
        server = dist == Dist.CLIENT ? new IntegratedServer(gameDir.toAbsolutePath())
                : new MinecraftServer(gameDir.toAbsolutePath(), true);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        player = new ServerPlayer(server, server.overworld(), new GameProfile(PLAYER_ID, "Player"));
        server.getPlayerList().placeNewPlayer(player);
        if (dist == Dist.CLIENT) joinClient();
    }

    /** The physical client: Minecraft and the client-side mod events, in NeoForge's order. */
    private static void setUpClient(Path gameDir) {
        minecraft = new Minecraft(gameDir.toAbsolutePath());
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        modBus.post(new RegisterMenuScreensEvent());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        renderers.blockEntityRenderers().forEach((type, provider) ->
                blockEntityRenderers.put(type, provider.create(new BlockEntityRendererProvider.Context())));
        playerRenderers = EntityRenderers.createPlayerRenderers(new EntityRendererProvider.Context());
        modBus.post(new EntityRenderersEvent.AddLayers(new HashMap<>(), playerRenderers));
    }

    /** Joins server as player (the integrated server; a test may point both at a dedicated server and join again); both sides talk through queues run by their own ticks. */
    public static void joinClient() {
        minecraft.setSingleplayerServer(server instanceof IntegratedServer integrated ? integrated : null);
        ClientPacketListener connection = new ClientPacketListener(minecraft, player.getGameProfile(), server.registryAccess());
        NetworkRegistry.setLocalServerPlayer(() -> player);
        // The registry hands the receiver only the local player's payloads.
        NetworkRegistry.setClientReceiver((target, payload) -> minecraft.tell(() -> NetworkRegistry.handleOnClient(payload, minecraft.player)));
        ServerPlayer joined = player;
        // No packets are encoded here, unlike Minecraft's connection: each side's messages reach
        // the other as plain objects, queued with tell and handled on that side's next tick.
        joined.connection.setSink(message -> minecraft.tell(() -> toClient(connection, message)));
        connection.setSink(message -> server.tell(() -> toServer(joined, message)));
        // The client always logs in to the overworld in survival mode, whatever the server
        // player's game mode.
        connection.handleLogin(player.getId(), Level.OVERWORLD, GameType.SURVIVAL);
        minecraft.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        minecraft.setScreen(null);
        player.inventoryMenu.sendAllDataToRemote();
    }

    /** One game tick: the server (unless a pause screen is open), then the client's tick and frame. */
    public static void tick() {
        if (minecraft == null || !minecraft.isPaused()) server.tickServer();
        if (minecraft != null) minecraft.runTick(true);
    }

    /**
     * A message with no case below is dropped without notice.
     */
    private static void toClient(ClientPacketListener connection, Object message) {
        LocalPlayer local = minecraft.player;
        AbstractContainerMenu menu = local == null ? null : local.containerMenu;
        switch (message) {
            case ServerGamePacketListenerImpl.SystemMessage chat -> connection.handleSystemChat(chat.message(), chat.overlay());
            case ServerGamePacketListenerImpl.OpenScreen open -> connection.handleOpenScreen(open.menu().getType(), open.containerId(),
                    open.title(), new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.extraData()), server.registryAccess()));
            case ServerGamePacketListenerImpl.CloseScreen close -> connection.handleContainerClose(close.containerId());
            case ServerGamePacketListenerImpl.ContainerContent content -> clientMenu(content.containerId()).initializeContents(0,
                    content.items(), content.carried());
            case ServerGamePacketListenerImpl.ContainerSlot slot when slot.containerId() == -1 -> menu.setCarried(slot.stack());
            case ServerGamePacketListenerImpl.ContainerSlot slot -> clientMenu(slot.containerId()).setItem(slot.slot(), 0, slot.stack());
            case ServerGamePacketListenerImpl.ContainerDataValue data -> clientMenu(data.containerId()).setData(data.id(), data.value());
            case ServerGamePacketListenerImpl.BlockUpdate update -> minecraft.level.setBlock(update.pos(), update.state(), 19);
            case ClientboundBlockEntityDataPacket data -> {
                BlockEntity blockEntity = minecraft.level.getBlockEntity(data.getPos());
                if (blockEntity != null) blockEntity.loadWithComponents(data.getTag(), server.registryAccess());
            }
            case Level.PlayedSound sound when sound.except() == null || !sound.except().getUUID().equals(local.getUUID()) ->
                    minecraft.level.playLocalSound(sound.x(), sound.y(), sound.z(), sound.sound(), sound.source(),
                            sound.volume(), sound.pitch(), false);
            case ServerGamePacketListenerImpl.AddEntity add -> {
                Entity entity = add.type().create(minecraft.level);
                entity.setId(add.id());
                entity.setUUID(add.uuid());
                entity.moveTo(add.x(), add.y(), add.z(), add.yRot(), add.xRot());
                minecraft.level.addEntity(entity);
            }
            case ServerGamePacketListenerImpl.RemoveEntity remove -> minecraft.level.removeEntity(remove.id(), Entity.RemovalReason.DISCARDED);
            case ServerGamePacketListenerImpl.EntityUpdate update when minecraft.level.getEntity(update.id()) instanceof CameraStandEntity stand -> {
                stand.setYRot(update.yRot());
                stand.setXRot(update.xRot());
                stand.setCamera(update.item());
            }
            case ServerGamePacketListenerImpl.AddPlayer add -> {
                connection.handlePlayerInfoUpdate(add.profile(), GameType.SURVIVAL);
                net.minecraft.client.player.RemotePlayer remote = new net.minecraft.client.player.RemotePlayer(minecraft.level, add.profile());
                remote.setId(add.id());
                remote.moveTo(add.x(), add.y(), add.z(), 0.0F, 0.0F);
                minecraft.level.addEntity(remote);
            }
            case ServerGamePacketListenerImpl.RemovePlayer remove -> {
                connection.handlePlayerInfoRemove(remove.uuid());
                minecraft.level.removeEntity(remove.id(), Entity.RemovalReason.DISCARDED);
            }
            case ServerGamePacketListenerImpl.SetEquipment equipment when minecraft.level.getEntity(equipment.id()) instanceof LivingEntity living ->
                    living.setItemSlot(equipment.slot(), equipment.stack());
            case ServerGamePacketListenerImpl.SetExperience experience -> local.setExperienceValues(experience.progress(), experience.total(), experience.level());
            case ServerGamePacketListenerImpl.Disconnect ignored -> minecraft.disconnect();
            default -> { }
        }
    }

    private static AbstractContainerMenu clientMenu(int containerId) {
        LocalPlayer local = minecraft.player;
        AbstractContainerMenu menu = containerId == 0 ? local.inventoryMenu : local.containerMenu;
        // A stale id (a menu the client already closed) goes nowhere, as in vanilla.
        return menu.containerId == containerId ? menu : new InventoryMenu(new Inventory(local), false, local);
    }

    private static void toServer(ServerPlayer sender, Object message) {
        AbstractContainerMenu menu = sender.containerMenu;
        switch (message) {
            case ClientPacketListener.ContainerClick click when click.containerId() == menu.containerId -> {
                menu.clicked(click.slotId(), click.button(), click.clickType(), sender);
                menu.broadcastChanges();
            }
            case ClientPacketListener.ContainerButtonClick click when click.containerId() == menu.containerId -> {
                if (menu.clickMenuButton(sender, click.buttonId())) menu.broadcastChanges();
            }
            case ClientPacketListener.ContainerClose ignored -> sender.doCloseContainer();
            case ClientPacketListener.RenameItem rename when menu instanceof AnvilMenu anvil -> anvil.setItemName(rename.name());
            case ClientPacketListener.RenameItem rename when menu instanceof ItemRenameMenu renameMenu -> renameMenu.setItemName(rename.name());
            case ClientPacketListener.Chat chat -> sender.connection.handleChat(chat.message());
            case ClientPacketListener.ChatCommand command ->
                    server.getCommands().performPrefixedCommand(sender.createCommandSourceStack(), command.command());
            case ServerboundSetCreativeModeSlotPacket creative -> sender.connection.handleSetCreativeModeSlot(creative);
            // The slot is stored without the range check that vanilla makes when the held item
            // changes, so any int the client sends reaches selected.
            case ClientPacketListener.SetCarriedItem carried -> sender.getInventory().selected = carried.slot();
            case ClientPacketListener.UseItemOn use -> {
                if (sender.gameMode.useItemOn(sender, sender.level(), sender.getItemInHand(use.hand()), use.hand(), use.hit()).shouldSwing()) {
                    sender.swing(use.hand(), true);
                }
            }
            case ClientPacketListener.UseItem use -> {
                if (sender.gameMode.useItem(sender, sender.level(), sender.getItemInHand(use.hand()), use.hand()).shouldSwing()) {
                    sender.swing(use.hand(), true);
                }
            }
            case ClientPacketListener.Interact interact when sender.serverLevel().getEntity(interact.entityId()) instanceof Entity target ->
                    sender.interactOn(target, interact.hand());
            case ClientPacketListener.StartDestroyBlock destroy -> sender.gameMode.destroyBlock(destroy.pos());
            case ClientPacketListener.PlayerCommand command -> sender.setShiftKeyDown(command.shiftKeyDown());
            case ClientPacketListener.MovePlayerRot rot -> {
                sender.setYRot(rot.yRot());
                sender.setXRot(rot.xRot());
            }
            case CustomPacketPayload payload -> NetworkRegistry.receiveFromClient(sender, payload);
            default -> { }
        }
    }

    /** A line starting with / is the player's command; any other line is the player's chat (on the client, as if typed into the chat screen). */
    public static void handleLine(String line) {
        // With a client, every line goes through a chat screen, as if the player typed it; without
        // one, commands run on the server with the player's command source, and blank lines are
        // dropped.
        if (minecraft != null && minecraft.player != null) {
            ChatScreen chat = new ChatScreen("");
            chat.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            chat.handleChatInput(line, true);
        } else if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        } else if (!line.isBlank()) {
            player.connection.handleChat(line);
        }
    }

    private static void readInput(AtomicBoolean closed) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String typed = line;
                // Each line is queued on the server, so it runs on the tick thread and not on this
                // reader thread.
                server.execute(() -> handleLine(typed));
            }
        } catch (IOException ignored) {
            // A closed console ends the input like end of file.
        }
        closed.set(true);
    }
}

// Stand-in for Minecraft's ServerPlayer: a player on the integrated server with a connection, game mode and menus.
package net.minecraft.server.level;

import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private int containerCounter;
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private ServerGamePacketListenerImpl.SetExperience lastSentExperience;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, level.getSharedSpawnPos(), 0.0F, gameProfile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
        inventoryMenu.setSynchronizer(synchronizer);
    }

    /** Sends a menu's slots, cursor and data to this player's client (vanilla's container packets). */
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            connection.send(new ServerGamePacketListenerImpl.ContainerContent(menu.containerId,
                    items.stream().map(ItemStack::copy).toList(), carried.copy()));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(new ServerGamePacketListenerImpl.ContainerSlot(menu.containerId, slot, stack.copy()));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            connection.send(new ServerGamePacketListenerImpl.ContainerSlot(-1, -1, stack.copy()));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            connection.send(new ServerGamePacketListenerImpl.ContainerDataValue(menu.containerId, id, value));
        }
    };

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    /**
     * Only switches the mode; Minecraft also tells the client and, for spectator mode, drops
     * shoulder entities and dismounts.
     */
    public boolean setGameMode(GameType gameType) { return gameMode.changeGameModeForPlayer(gameType); }

    /** The server-side entity tick (from the level): game mode and menu synchronisation. */
    @Override
    public void tick() {
        gameMode.tick();
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    /** The player's own tick, run from its connection (Player#tick, with the NeoForge tick events); then what changed of its equipment goes to the other players' clients and of its experience to its own. */
    public void doTick() {
        super.tick();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (ItemStack.matches(stack, lastEquipment.getOrDefault(slot, ItemStack.EMPTY))) continue;
            lastEquipment.put(slot, stack.copy());
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != this) other.connection.send(new ServerGamePacketListenerImpl.SetEquipment(getId(), slot, stack.copy()));
            }
        }
        var experience = new ServerGamePacketListenerImpl.SetExperience(experienceProgress, totalExperience, experienceLevel);
        if (!experience.equals(lastSentExperience)) connection.send(experience);
        lastSentExperience = experience;
    }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ServerGamePacketListenerImpl.SystemMessage(message, overlay));
    }

    /**
     * Fixed answers: Minecraft reads the sendCommandFeedback game rule for success, and its
     * players inform admins.
     */
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }

    /** The source of the commands this player types (permission level 4, as a singleplayer owner). */
    public CommandSourceStack createCommandSourceStack() {
        // Minecraft takes this level from the player's operator status on the server.
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), 4,
                getGameProfile().getName(), getDisplayName(), server, this);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }

    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int containerId = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerId, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        byte[] extraData = new byte[0];
        if (extraDataWriter != null) {
            ByteBuf raw = Unpooled.buffer();
            extraDataWriter.accept(new RegistryFriendlyByteBuf(raw, server.registryAccess()));
            extraData = new byte[raw.readableBytes()];
            raw.readBytes(extraData);
            raw.release();
        }
        connection.send(new ServerGamePacketListenerImpl.OpenScreen(containerId, menu, provider.getDisplayName(), extraData));
        containerMenu = menu;
        menu.setSynchronizer(synchronizer);
        return OptionalInt.of(containerId);
    }

    @Override
    public void closeContainer() {
        connection.send(new ServerGamePacketListenerImpl.CloseScreen(containerMenu.containerId));
        doCloseContainer();
    }

    @Override
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        ItemEntity entity = super.drop(stack, dropAround, includeThrowerName);
        if (entity != null) level().addFreshEntity(entity);
        return entity;
    }
}

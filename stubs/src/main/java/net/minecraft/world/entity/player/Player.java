// Stand-in for Minecraft's Player: inventory, ender chest, menus, cooldowns, abilities, profile and tick events.
package net.minecraft.world.entity.player;

import io.github.mortuusars.exposure.world.entity.CameraHolder;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Models a player entity that owns its inventory, ender chest, abilities, cooldowns and profile,
 * with the inventory menu as its default menu; each tick posts pre and post events around the
 * menu, cooldown, inventory and pickup steps.
 */
public abstract class Player extends LivingEntity implements CameraHolder { // Exposure's mixin adds CameraHolder
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns;
    private final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public float oBob;
    public float bob;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        this.cooldowns = createItemCooldowns();
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    protected ItemCooldowns createItemCooldowns() { return new ItemCooldowns(); }

    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public GameProfile getGameProfile() { return gameProfile; }
    public String getScoreboardName() { return gameProfile.getName(); }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public SoundSource getSoundSource() { return SoundSource.PLAYERS; }
    /**
     * Eye height here depends only on sneaking, while Minecraft derives it from the pose, so a
     * swimming, gliding or sleeping player gets a standing or crouching height in this stub.
     */
    @Override public float getEyeHeight() { return isShiftKeyDown() ? 1.27F : 1.62F; }

    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();
    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean isLocalPlayer() { return false; }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        if (!level().isClientSide && containerMenu != null && !containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
        cooldowns.tick();
        inventory.tick();
        if (!level().isClientSide && !isSpectator()) touchNearbyItems();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /**
     * Only item entities are touched here, while Minecraft's player touches every entity in the
     * box (orbs, arrows and others) and widens the box to its vehicle's when riding.
     */
    private void touchNearbyItems() {
        AABB box = getBoundingBox();
        AABB area = new AABB(box.minX - 1.0, box.minY - 0.5, box.minZ - 1.0, box.maxX + 1.0, box.maxY + 0.5, box.maxZ + 1.0);
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, area)) item.playerTouch(this);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            case BODY -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            case BODY -> { }
        }
    }

    /** Uses an entity (vanilla's interactOn, without the held item's interactLivingEntity: no item here has one). */
    public InteractionResult interactOn(net.minecraft.world.entity.Entity entity, InteractionHand hand) {
        return isSpectator() ? InteractionResult.PASS : entity.interact(this, hand);
    }

    /**
     * Both ranges are fixed in this stub, while Minecraft reads them from the interaction range
     * attributes, so attribute modifiers have no effect here.
     */
    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }
    public double entityInteractionRange() { return isCreative() ? 5.0 : 3.0; }

    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        return distanceToBoxSqr(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1) < range * range;
    }

    public boolean canInteractWithEntity(net.minecraft.world.entity.Entity entity, double extra) {
        AABB box = entity.getBoundingBox();
        double range = entityInteractionRange() + extra;
        return distanceToBoxSqr(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ) < range * range;
    }

    private double distanceToBoxSqr(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double eyeY = getEyeY();
        double dx = Math.max(Math.max(minX - getX(), getX() - maxX), 0.0);
        double dy = Math.max(Math.max(minY - eyeY, eyeY - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - getZ(), getZ() - maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    public void displayClientMessage(Component message, boolean overlay) {
    }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return OptionalInt.empty();
    }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buf -> buf.writeBlockPos(pos));
    }

    public void closeContainer() { doCloseContainer(); }

    public void doCloseContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        if (includeThrowerName) entity.setThrower(this);
        if (dropAround) {
            float speed = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            entity.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            double yaw = Math.toRadians(getYRot());
            double pitch = Math.toRadians(getXRot());
            entity.setDeltaMovement(-Math.sin(yaw) * Math.cos(pitch) * 0.3, -Math.sin(pitch) * 0.3 + 0.1, Math.cos(yaw) * Math.cos(pitch) * 0.3);
        }
        return entity;
    }
}

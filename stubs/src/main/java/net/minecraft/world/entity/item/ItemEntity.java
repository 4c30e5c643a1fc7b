// Stand-in for Minecraft's ItemEntity: a dropped stack with pickup delay, health, age and NeoForge lifespan/expiry.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;

public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private UUID target;
    public int lifespan = LIFETIME;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public int getAge() { return age; }
    public void setThrower(Entity entity) { this.thrower = entity.getUUID(); }
    public void setTarget(UUID target) { this.target = target; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setNeverPickUp() { pickupDelay = INFINITE_PICKUP_DELAY; }
    public void setPickUpDelay(int delay) { pickupDelay = delay; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setUnlimitedLifetime() { age = INFINITE_LIFETIME; }
    public void setExtendedLifetime() { age = -6000; }

    @Override
    public Component getName() { return item.isEmpty() ? super.getName() : item.getHoverName(); }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        // This stub applies no gravity, movement or merging with nearby items; Minecraft's tick
        // does all three.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        if (!level().isClientSide && age >= lifespan) {
            int extraLife = NeoForge.EVENT_BUS.post(new ItemExpireEvent(this)).getExtraLife();
            if (extraLife <= 0) discard();
            else lifespan += extraLife;
        }
        if (item.isEmpty() && !isRemoved()) discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved()) return false;
        if (level().isClientSide) return true;
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }

    /**
     * Minecraft also calls the player's take and awards the pickup stat; this stub skips both.
     */
    public void playerTouch(Player player) {
        if (level().isClientSide || pickupDelay != 0 || isRemoved()) return;
        if (target != null && !target.equals(player.getUUID())) return;
        int before = item.getCount();
        ItemStack copy = item.copy();
        if (player.getInventory().add(copy) || copy.getCount() < before) {
            item.setCount(copy.getCount());
            if (item.isEmpty()) discard();
        }
    }
}

// Stand-in for Minecraft's ItemCooldowns: per-item cooldowns counted in ticks (the owner calls tick()).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/**
 * Cooldowns start and end here without calling the start and end hooks that Minecraft's
 * ItemCooldowns offers its subclasses.
 */
public class ItemCooldowns {
    private final Map<Item, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return getCooldownPercent(item, 0.0F) > 0.0F;
    }

    public float getCooldownPercent(Item item, float partialTick) {
        Cooldown cooldown = cooldowns.get(item);
        if (cooldown == null) return 0.0F;
        float total = cooldown.endTime - cooldown.startTime;
        float left = cooldown.endTime - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(cooldown -> cooldown.endTime <= tickCount);
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new Cooldown(tickCount, tickCount + ticks));
    }

    public void removeCooldown(Item item) {
        cooldowns.remove(item);
    }

    private record Cooldown(int startTime, int endTime) {
    }
}

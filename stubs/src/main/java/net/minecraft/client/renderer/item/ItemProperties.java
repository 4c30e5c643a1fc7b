// Stand-in for Minecraft's ItemProperties: item model override properties registered per item.
package net.minecraft.client.renderer.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new ConcurrentHashMap<>();

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, key -> new ConcurrentHashMap<>()).put(name, property);
    }

    /**
     * Minecraft first checks generic properties such as cooldown and custom_model_data, but this
     * stub finds only per-item ones.
     */
    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        Map<ResourceLocation, ItemPropertyFunction> properties = PROPERTIES.get(stack.getItem());
        return properties == null ? null : properties.get(name);
    }
}

// Stand-in for Exposure's Filters: which camera filter item applies which post shader (plain and stained glass panes: exposure:shaders/post/<item path>.json).
package io.github.mortuusars.exposure.data;

import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class Filters {
    private Filters() {}

    public record Filter(ResourceLocation item, ResourceLocation shader) {}

    public static Optional<Filter> of(RegistryAccess registryAccess, ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (item == null || !item.getPath().endsWith("glass_pane")) return Optional.empty();
        return Optional.of(new Filter(item, ResourceLocation.fromNamespaceAndPath("exposure", "shaders/post/" + item.getPath() + ".json")));
    }
}

// Stand-in for Minecraft's Enchantment: a description and the effect components (e.g. PREVENT_ARMOR_CHANGE) it grants.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;

public record Enchantment(Component description, DataComponentMap effects) {
}

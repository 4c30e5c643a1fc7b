// Stand-in for Minecraft's EnchantmentEffectComponents: the effect types the mod tests enchantments for.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;

public final class EnchantmentEffectComponents {
    /** Curse of Binding's effect: the armor piece cannot be taken off. */
    public static final DataComponentType<Unit> PREVENT_ARMOR_CHANGE = DataComponentType.<Unit>builder().build();

    private EnchantmentEffectComponents() {
    }
}

/*
 * Exposes the rename menu's stored item field through a generated getter, so other code can read
 * which item is being renamed.
 */
package com.melmetec.filmcraft.mixin;

import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ItemRenameMenu.class, remap = false)
public interface ExposureItemRenameMenuAccessor {
    @Accessor("item")
    Item filmcraft$getRenamedItem();
}

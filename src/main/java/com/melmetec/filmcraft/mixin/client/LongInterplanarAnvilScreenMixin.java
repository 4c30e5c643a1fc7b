/*
 * Hooks the end of AnvilScreen's subInit and slotChanged, inspecting the item in menu slot 0 each
 * time and, for an InterplanarProjectorItem, setting the name box's maximum length to 2048
 * characters.
 */
package com.melmetec.filmcraft.mixin.client;

import io.github.mortuusars.exposure.world.item.InterplanarProjectorItem;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raises the anvil name field's length limit while an interplanar projector is in the first slot.
 */
@Mixin(value = AnvilScreen.class, priority = 500)
abstract class LongInterplanarAnvilScreenMixin {
    private static final int FILMCRAFT_MAX_URL_LENGTH = 2048;

    @Shadow private EditBox name;

    @Inject(method = "subInit", at = @At("TAIL"))
    private void filmcraft$raiseInitialInterplanarLimit(CallbackInfo callback) {
        AnvilScreen screen = (AnvilScreen)(Object)this;
        // Covers a projector already sitting in the first slot when the screen opens, since no
        // slot change fires for it.
        filmcraft$raiseLimit(screen.getMenu().getSlot(0).getItem());
    }

    @Inject(method = "slotChanged", at = @At("TAIL"))
    private void filmcraft$raiseInterplanarLimit(
            AbstractContainerMenu menu, int slotIndex, ItemStack stack, CallbackInfo callback) {
        // Changes to other slots are ignored; only the first input slot decides the limit.
        if (slotIndex == 0) {
            filmcraft$raiseLimit(stack);
        }
    }

    private void filmcraft$raiseLimit(ItemStack stack) {
        // The null check covers a slot change arriving before subInit has created the name box;
        // other items leave the current limit as it is.
        if (this.name != null && stack.getItem() instanceof InterplanarProjectorItem) {
            this.name.setMaxLength(FILMCRAFT_MAX_URL_LENGTH);
        }
    }
}

/*
 * Lets an anvil accept names longer than the vanilla limit, up to 2048 characters, when its first
 * slot holds an Exposure interplanar projector. This allows a full URL to be entered as the name.
 * The hook runs at the start of setItemName, writes the shadowed itemName field and rebuilds the
 * result itself. It then cancels the original method with a return value. Any other item, or a
 * name within the limit, falls through to vanilla handling.
 */
package com.melmetec.filmcraft.mixin;

import io.github.mortuusars.exposure.world.item.InterplanarProjectorItem;

import net.minecraft.util.StringUtil;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AnvilMenu.class, priority = 500)
abstract class LongInterplanarAnvilMenuMixin {
    private static final int FILMCRAFT_MAX_URL_LENGTH = 2048;

    @Shadow
    private String itemName;

    @Shadow
    public abstract void createResult();

    @Inject(method = "setItemName", at = @At("HEAD"), cancellable = true)
    private void filmcraft$acceptLongInterplanarUrl(String itemName, CallbackInfoReturnable<Boolean> callback) {
        AnvilMenu menu = (AnvilMenu) (Object) this;
        ItemStack baseItem = menu.getSlot(0).getItem();
        // A name at or below MAX_NAME_LENGTH, or any non-projector item, keeps the vanilla path.
        if (!(baseItem.getItem() instanceof InterplanarProjectorItem) || itemName.length() <= AnvilMenu.MAX_NAME_LENGTH) {
            return;
        }

        String filtered = StringUtil.filterText(itemName);
        // The hook rejects text that filtering would change, text over 2048 characters, or a name
        // equal to the current one. Returning false at this point leaves the stored name and the
        // result untouched.
        if (!filtered.equals(itemName) || filtered.length() > FILMCRAFT_MAX_URL_LENGTH || filtered.equals(this.itemName)) {
            callback.setReturnValue(false);
            return;
        }

        this.itemName = filtered;
        // The output slot is recomputed here because cancelling skips the vanilla code that
        // follows.
        this.createResult();
        callback.setReturnValue(true);
    }
}

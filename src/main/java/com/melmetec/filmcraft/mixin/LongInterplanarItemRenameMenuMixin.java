/*
 * Gives Exposure's own rename menu the same long-name handling as the anvil. For an interplanar
 * projector, names over 50 characters are accepted up to 2048 characters, as long as filtering
 * leaves them unchanged. The hook then calls updateResult and cancels setItemName with true.
 */
package com.melmetec.filmcraft.mixin;

import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;
import io.github.mortuusars.exposure.world.item.InterplanarProjectorItem;

import net.minecraft.util.StringUtil;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ItemRenameMenu.class, remap = false)
abstract class LongInterplanarItemRenameMenuMixin {
    private static final int FILMCRAFT_MAX_URL_LENGTH = 2048;

    @Shadow
    @Final
    protected Item item;

    @Shadow
    protected String itemName;

    @Shadow
    public abstract void updateResult();

    @Inject(method = "setItemName", at = @At("HEAD"), cancellable = true)
    private void filmcraft$acceptLongInterplanarUrl(String itemName, CallbackInfoReturnable<Boolean> callback) {
        // A name of 50 characters or fewer, or any other item, is left to the menu's own
        // setItemName.
        if (!(this.item instanceof InterplanarProjectorItem) || itemName.length() <= 50) {
            return;
        }

        String decoded = StringUtil.filterText(itemName);
        // Unlike the anvil hook, a long name equal to the current one is accepted again and still
        // triggers updateResult.
        if (!decoded.equals(itemName) || decoded.length() > FILMCRAFT_MAX_URL_LENGTH) {
            callback.setReturnValue(false);
            return;
        }

        this.itemName = decoded;
        this.updateResult();
        callback.setReturnValue(true);
    }
}

/*
 * Raises the text limit of the item rename screen's name box to 2048 characters, but only when the
 * item being renamed is an InterplanarProjectorItem; other items keep whatever limit the screen's
 * own init set. The hook runs at the tail of init, after the box exists, and finds the renamed
 * item through an accessor on the screen's menu.
 */
package com.melmetec.filmcraft.mixin.client;

import com.melmetec.filmcraft.mixin.ExposureItemRenameMenuAccessor;

import io.github.mortuusars.exposure.client.gui.screen.ItemRenameScreen;
import io.github.mortuusars.exposure.world.item.InterplanarProjectorItem;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItemRenameScreen.class, remap = false)
abstract class LongInterplanarItemRenameScreenMixin {
    /**
     * This is the same 2048 limit that BindInterplanarVideoPayload puts on its url string.
     */
    private static final int FILMCRAFT_MAX_URL_LENGTH = 2048;

    @Shadow
    protected EditBox name;

    @Inject(method = "init", at = @At("TAIL"))
    private void filmcraft$raiseInterplanarLimit(CallbackInfo callback) {
        // The double cast through Object is needed because the mixin class is not declared as a
        // subtype of the screen, though at run time this is the screen instance.
        ItemRenameScreen screen = (ItemRenameScreen) (Object) this;
        ExposureItemRenameMenuAccessor menu = (ExposureItemRenameMenuAccessor) (Object) screen.getMenu();
        // The null check skips the change if init left the box unset.
        if (this.name != null && menu.filmcraft$getRenamedItem() instanceof InterplanarProjectorItem) {
            this.name.setMaxLength(FILMCRAFT_MAX_URL_LENGTH);
        }
    }
}

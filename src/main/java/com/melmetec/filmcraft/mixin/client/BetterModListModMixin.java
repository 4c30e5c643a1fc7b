/*
 * Hides this mod's source link in Mod Menu when the reported source is blank. The target class is
 * named only as a string and marked pseudo, and the injection uses require = 0. This lets the
 * mixin load even when that class or method is not present.
 */
package com.melmetec.filmcraft.mixin.client;

import java.lang.reflect.Method;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mod Menu could otherwise expose Exposure Frame by Frame's empty source URL.
 */
@Pseudo
@Mixin(targets = "com.terraformersmc.mod_menu.util.mod.neoforge.NeoforgeMod", remap = false)
public abstract class BetterModListModMixin {
    @Inject(method = "getSource", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void filmcraft$hideEmptySourceLink(CallbackInfoReturnable<String> callback) {
        String source = callback.getReturnValue();
        // Only a non-null blank source on the mod whose id is filmcraft is replaced. A null or
        // non-blank source is returned unchanged.
        if (source == null || !source.isBlank() || !filmcraft$isFrameByFrame(this)) {
            return;
        }

        callback.setReturnValue(null);
    }

    private static boolean filmcraft$isFrameByFrame(Object mod) {
        try {
            // getId is looked up by reflection because the target type cannot be referenced
            // directly. Any reflective failure counts as not matching.
            Method getId = mod.getClass().getMethod("getId");
            return "filmcraft".equals(getId.invoke(mod));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}

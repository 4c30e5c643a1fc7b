package com.melmetec.filmcraft.mixin.client;

import com.melmetec.filmcraft.client.CameraClientControls;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerMixin {
    @Shadow @Final private Minecraft minecraft;

    /**
     * HEAD, so that Escape or the inventory key closes the viewfinder before the game opens the
     * pause or inventory screen. Keys typed into an open screen are left alone.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void filmcraft$closeViewfinder(long window, int key, int scanCode, int action, int modifiers,
                                           CallbackInfo callback) {
        if (this.minecraft.screen == null && CameraClientControls.consumeViewfinderCloseKey(key, scanCode, action)) {
            callback.cancel();
        }
    }
}

package com.melmetec.filmcraft.mixin.client;

import com.melmetec.filmcraft.client.VistaCameraFrameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer", remap = false)
abstract class VistaLevelRendererMixin {
    /**
     * While a camera frame is captured, only the capture's own top-level call renders; Vista
     * feeds nested inside that render are skipped. require = 0 as Vista is optional.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private static void filmcraft$onlyTopLevelCaptureRender(CallbackInfo callback) {
        if (VistaCameraFrameRenderer.isCapturing() && !VistaCameraFrameRenderer.consumeTopLevelRenderPermit()) {
            callback.cancel();
        }
    }
}

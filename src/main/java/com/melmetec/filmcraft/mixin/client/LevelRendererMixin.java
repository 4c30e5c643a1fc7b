/*
 * Cancels LevelRenderer.renderEntity at its start for any entity that TimedCameraFrameRenderer
 * says to suppress, so that entity is not drawn in the frame, while all other entities render as
 * usual.
 */
package com.melmetec.filmcraft.mixin.client;

import com.melmetec.filmcraft.client.TimedCameraFrameRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
    /**
     * The camera stand being filmed is left out of its own frame.
     */
    @Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true)
    private void filmcraft$hideFilmingCameraStand(Entity entity, double cameraX, double cameraY, double cameraZ,
                                                  float partialTick, PoseStack poseStack,
                                                  MultiBufferSource bufferSource, CallbackInfo callback) {
        // The check runs for every entity on every call, so it must stay cheap and return false
        // outside a camera frame.
        if (TimedCameraFrameRenderer.shouldSuppressCameraEntity(entity)) {
            callback.cancel();
        }
    }
}

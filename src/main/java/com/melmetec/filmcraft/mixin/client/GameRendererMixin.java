package com.melmetec.filmcraft.mixin.client;

import com.melmetec.filmcraft.client.TimedCameraFrameRenderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells TimedCameraFrameRenderer how deep renderLevel is nested, so that only its own camera pass
 * sets the camera up at the camera stand.
 */
@Mixin(GameRenderer.class)
abstract class GameRendererMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void filmcraft$enterRenderLevel(DeltaTracker deltaTracker, CallbackInfo callback) {
        TimedCameraFrameRenderer.enterRenderLevel();
    }

    /**
     * RETURN covers every return of renderLevel, so each enter is matched by one exit.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void filmcraft$exitRenderLevel(DeltaTracker deltaTracker, CallbackInfo callback) {
        TimedCameraFrameRenderer.exitRenderLevel();
    }

    /**
     * Every camera entity lookup inside renderLevel; outside the camera pass it is the game's own.
     */
    @Redirect(method = "renderLevel", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;getCameraEntity()Lnet/minecraft/world/entity/Entity;"))
    private Entity filmcraft$renderFromCameraStand(Minecraft minecraft) {
        return TimedCameraFrameRenderer.cameraEntityOverride(minecraft);
    }
}

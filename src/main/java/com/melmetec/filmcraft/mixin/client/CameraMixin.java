/*
 * Repositions the client camera after its normal setup when the viewed entity is an Exposure
 * camera stand. During a timed frame render, or while the player views through that stand, the
 * camera is placed at the lens position from TimedCameraFrameRenderer. Otherwise
 * SableCameraCompatibility may supply an eye position for the stand. Because the position is set
 * at the return of setup, it replaces whatever position setup computed.
 */
package com.melmetec.filmcraft.mixin.client;

import com.melmetec.filmcraft.client.CameraClientControls;
import com.melmetec.filmcraft.client.SableCameraCompatibility;
import com.melmetec.filmcraft.client.TimedCameraFrameRenderer;

import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
abstract class CameraMixin {
    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Inject(method = "setup", at = @At("RETURN"))
    private void filmcraft$usePhysicalVideoLens(BlockGetter level, Entity entity, boolean detached,
                                                boolean mirrored, float partialTick, CallbackInfo callback) {
        if (entity instanceof CameraStandEntity stand
                && (TimedCameraFrameRenderer.isRenderingCameraFrame()
                || CameraClientControls.isViewingThrough(stand))) {
            // Returning here keeps the compatibility position below from overriding the lens
            // position.
            setPosition(TimedCameraFrameRenderer.lensPosition(stand, partialTick));
            return;
        }
        if (entity instanceof CameraStandEntity stand) {
            Vec3 standEye = SableCameraCompatibility.standEyePosition(stand, partialTick);
            // A null result leaves the position computed by setup unchanged.
            if (standEye != null) {
                setPosition(standEye);
            }
        }
    }
}

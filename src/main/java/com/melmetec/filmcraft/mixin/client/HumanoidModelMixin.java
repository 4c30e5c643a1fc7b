/*
 * Overrides arm rotations at the end of HumanoidModel.setupAnim when CameraClientControls selects
 * a camera pose, so these values replace the ones setupAnim computed. Three poses are checked in
 * order: both arms straight forward for the tripod case, a two-handed viewfinder pose, and a
 * single raised selfie arm; when none applies the model is left untouched. The arm holding the
 * camera is the main arm if the main-hand item is a FilmCameraItem, and the opposite arm
 * otherwise.
 */
package com.melmetec.filmcraft.mixin.client;

import com.melmetec.filmcraft.client.CameraClientControls;
import com.melmetec.filmcraft.content.item.FilmCameraItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HumanoidModel.class, priority = 500)
abstract class HumanoidModelMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void filmcraft$straightTripodArms(
        LivingEntity entity,
        float limbSwing,
        float limbSwingAmount,
        float ageInTicks,
        float netHeadYaw,
        float headPitch,
        CallbackInfo callback)
    {
        // The tripod check runs first, so it wins over the viewfinder and selfie poses when
        // several would apply.
        if (!CameraClientControls.shouldUseStraightTripodArms(entity)) {
            if (CameraClientControls.shouldUseHandheldViewfinderPose(entity)) {
                HumanoidModel<?> model = (HumanoidModel<?>)(Object)this;
                var cameraArm = entity.getMainHandItem().getItem() instanceof FilmCameraItem
                    ? entity.getMainArm()
                    : entity.getMainArm().getOpposite();
                var cameraSide = cameraArm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
                var supportingSide = cameraArm == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;
                // The camera arm follows the head's pitch and yaw, raised a quarter turn, with a
                // fixed yaw offset mirrored between the right and left sides.
                cameraSide.xRot = model.head.xRot - Mth.HALF_PI;
                cameraSide.yRot = model.head.yRot + (cameraArm == HumanoidArm.RIGHT ? -0.21816616f : 0.21816616f);
                cameraSide.zRot = 0.0f;
                // The supporting arm is pitched further than the camera arm (2.18 rad versus π/2)
                // and takes the head's yaw with no offset.
                supportingSide.xRot = model.head.xRot - 2.1816616f;
                supportingSide.yRot = model.head.yRot;
                supportingSide.zRot = 0.0f;
                // Returning here keeps the selfie check from also moving an arm.
                return;
            }
            if (CameraClientControls.shouldUseSelfieArm(entity)) {
                HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
                var cameraArm = entity.getMainHandItem().getItem() instanceof FilmCameraItem
                    ? entity.getMainArm()
                    : entity.getMainArm().getOpposite();
                var arm = cameraArm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
                // Adds 0.13 of the head pitch's magnitude, so looking up or down raises the arm
                // alike; head pitch -1.0 gives arm xRot -1.0 + 0.13 - π/2 ≈ -2.44.
                float selfieLift = Math.abs(model.head.xRot * 0.13f);
                arm.xRot = model.head.xRot + selfieLift - Mth.HALF_PI;
                arm.yRot = model.head.yRot + (cameraArm == HumanoidArm.RIGHT ? -0.25f : 0.25f);
                arm.zRot = 0.0f;
            }
            return;
        }

        HumanoidModel<?> model = (HumanoidModel<?>)(Object)this;
        // Tripod pose: crouching is cleared and both arms point level and straight ahead with zero
        // yaw and roll, independent of where the head looks.
        model.crouching = false;
        model.rightArm.xRot = -Mth.HALF_PI;
        model.leftArm.xRot = -Mth.HALF_PI;
        model.rightArm.yRot = 0.0f;
        model.leftArm.yRot = 0.0f;
        model.rightArm.zRot = 0.0f;
        model.leftArm.zRot = 0.0f;
    }
}

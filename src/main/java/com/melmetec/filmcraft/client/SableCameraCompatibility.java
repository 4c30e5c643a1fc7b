/*
 * Maps camera-stand eye positions, yaw, lens offsets, block-entity centres and free positions from
 * a moving sub-level's local space into world space. It reaches the sable helper only through
 * reflection, so the class has no compile-time link to it. reflection() looks up the helper and
 * its lookup methods once, lazily and under a lock, and caches the result, which is null if the
 * mod is absent or the lookup failed. Each conversion finds the sub-level, asks it for a render
 * pose at the partial tick, and invokes transformPosition or transformNormal on that pose. A
 * reflective or runtime failure is logged once, and the method then returns its untransformed
 * input or null.
 */
package com.melmetec.filmcraft.client;

import com.mojang.logging.LogUtils;

import io.github.mortuusars.exposure.PlatformHelper;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.Position;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class SableCameraCompatibility {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The helper class is named as a string and loaded with Class.forName inside reflection().
     */
    private static final String SABLE_HELPER = "dev.ryanhcode.sable.Sable";

    /**
     * The three fields are volatile so that the unlocked fast path in reflection() sees the values
     * written inside the lock.
     */
    private static volatile Reflection reflection;
    /**
     * This is set before the lookup runs, so a failed or skipped lookup is never retried and
     * reflection stays null.
     */
    private static volatile boolean initializationAttempted;
    /**
     * This limits the warning to the first failure, however many calls fail afterwards.
     */
    private static volatile boolean failureReported;

    private SableCameraCompatibility() {
    }

    /**
     * Returns null when the stand is on no sub-level or the reflection is unavailable, so callers
     * can fall back to their own eye position.
     */
    public static Vec3 standEyePosition(CameraStandEntity stand, float partialTick) {
        var context = context(stand, partialTick);
        return context == null ? null : context.eyePosition();
    }

    /**
     * A tracking or vehicle sub-level takes precedence, and the helper's own interpolated eye
     * position is used for it. Otherwise the entity's locally interpolated eye is pushed through
     * the containing sub-level's render pose. If the entity is on no sub-level, or the reflection
     * is unavailable, the vanilla eye position is returned.
     */
    static Vec3 entityEyePosition(Entity entity, float partialTick) {
        Reflection api = reflection();
        if (api == null || entity == null) return entity == null ? null : entity.getEyePosition(partialTick);
        try {
            Object trackingSubLevel = api.trackingSubLevel().invoke(api.helper(), entity);
            if (trackingSubLevel != null) {
                return (Vec3) api.eyePosition().invoke(api.helper(), entity, partialTick);
            }
            Object containingEntity = containingEntity(api, entity);
            if (containingEntity == null) return entity.getEyePosition(partialTick);
            Object renderPose = renderPose(containingEntity, partialTick);
            return transformPosition(renderPose, interpolatedEyePosition(entity, partialTick));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            reportFailure(exception);
            return entity.getEyePosition(partialTick);
        }
    }

    static Vec3 worldPosition(Level level, Vec3 position, float partialTick) {
        Reflection api = reflection();
        // The containingPosition check guards callers against a Reflection whose Position overload
        // is null.
        if (api == null || level == null || position == null || api.containingPosition() == null) return position;
        try {
            Object subLevel = api.containingPosition().invoke(api.helper(), position);
            if (subLevel == null) return position;
            Object renderPose = renderPose(subLevel, partialTick);
            // The method is looked up on the pose's runtime class on every call, because that
            // class is only known once a pose exists.
            Method transformPosition = renderPose.getClass().getMethod("transformPosition", Vec3.class);
            return (Vec3) transformPosition.invoke(renderPose, position);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            reportFailure(exception);
            return position;
        }
    }

    static float worldYaw(CameraStandEntity stand, float partialTick, float localYaw) {
        var context = context(stand, partialTick);
        if (context == null) return localYaw;
        try {
            // With pitch 0 this gives a horizontal unit vector; for example, yaw 0 gives (0,0,1)
            // and yaw 90 gives (-1,0,0).
            Vec3 localForward = Vec3.directionFromRotation(0.0F, localYaw);
            Vec3 worldForward = (Vec3) context.reflection().transformNormal()
                .invoke(context.renderPose(), localForward);
            // This inverts directionFromRotation on the rotated vector's horizontal part and drops
            // its vertical part. Rotated (-1,0,0) gives atan2(1,0) = 90 degrees, and an identity
            // pose returns the local yaw folded into -180..180.
            return (float) Math.toDegrees(Math.atan2(-worldForward.x, worldForward.z));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            reportFailure(exception);
            return localYaw;
        }
    }

    static Vec3 videoLensPosition(CameraStandEntity stand, float partialTick, Vec3 localEyeToLens) {
        var context = context(stand, partialTick);
        if (context == null) return null;
        try {
            // transformNormal rotates the offset without translating it, so the result is the
            // eye-to-lens offset in world axes, which is then added to the world eye position.
            Vec3 worldOffset = (Vec3) context.reflection().transformNormal()
                .invoke(context.renderPose(), localEyeToLens);
            return context.eyePosition().add(worldOffset);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            reportFailure(exception);
            return null;
        }
    }

    /**
     * Returns the world position of the block's centre only for a block entity inside a sub-level,
     * and null in every other case.
     */
    static Vec3 blockCenter(BlockEntity blockEntity, float partialTick) {
        Reflection api = reflection();
        if (api == null || blockEntity == null || api.containingBlockEntity() == null) return null;
        try {
            Object containingBlock = api.containingBlockEntity().invoke(api.helper(), blockEntity);
            if (containingBlock == null) return null;
            Object renderPose = renderPose(containingBlock, partialTick);
            Method transformPosition = renderPose.getClass().getMethod("transformPosition", Vec3.class);
            return (Vec3) transformPosition.invoke(renderPose, Vec3.atCenterOf(blockEntity.getBlockPos()));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            reportFailure(exception);
            return null;
        }
    }

    private static Context context(CameraStandEntity stand, float partialTick) {
        Reflection api = reflection();
        if (api == null || stand == null) return null;
        try {
            Object trackingSubLevel = api.trackingSubLevel().invoke(api.helper(), stand);
            boolean tracking = trackingSubLevel != null;
            // The tracking or vehicle sub-level is preferred; the containing sub-level is asked
            // for only when there is none.
            Object containingSubLevel = trackingSubLevel;
            if (containingSubLevel == null) containingSubLevel = containingEntity(api, stand);
            if (containingSubLevel == null) return null;
            Object renderPose = renderPose(containingSubLevel, partialTick);
            if (renderPose == null) return null;
            Vec3 eye = tracking
                ? (Vec3) api.eyePosition().invoke(api.helper(), stand, partialTick)
                : transformPosition(renderPose, interpolatedEyePosition(stand, partialTick));
            // transformNormal is resolved from this pose's class on each call and stored in a copy
            // of the cached Reflection, which the static field never receives.
            return new Context(api.withTransformNormal(
                renderPose.getClass().getMethod("transformNormal", Vec3.class)), eye, renderPose);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            reportFailure(exception);
            return null;
        }
    }

    private static Reflection reflection() {
        if (initializationAttempted) return reflection;
        synchronized (SableCameraCompatibility.class) {
            if (initializationAttempted) return reflection;
            initializationAttempted = true;
            // When the mod is not loaded, this returns without a lookup, and the flag set above
            // keeps every later call returning null too.
            if (!PlatformHelper.isModLoaded("sable")) return null;
            try {
                Class<?> sable = Class.forName(SABLE_HELPER);
                Field helperField = sable.getField("HELPER");
                Object helper = helperField.get(null);
                // getContainingClient is resolved three times and told apart by parameter type:
                // Entity, BlockEntity and Position.
                Method tracking = helper.getClass().getMethod("getTrackingOrVehicleSubLevel", Entity.class);
                Method eye = helper.getClass().getMethod("getEyePositionInterpolated", Entity.class, float.class);
                Method containingEntity = helper.getClass().getMethod("getContainingClient", Entity.class);
                Method containingBlockEntity = helper.getClass().getMethod("getContainingClient", BlockEntity.class);
                Method containingPosition = helper.getClass().getMethod("getContainingClient", Position.class);
                // transformNormal stays null here because it belongs to the pose class, which is
                // not known until context() obtains a pose.
                reflection = new Reflection(helper, tracking, eye, containingEntity, containingBlockEntity,
                    containingPosition, null);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                reportFailure(exception);
            }
            return reflection;
        }
    }

    private static void reportFailure(Throwable exception) {
        if (failureReported) return;
        failureReported = true;
        LOGGER.warn("Could not enable Create Aeronautics tripod-camera compatibility", exception);
    }

    /**
     * Tries renderPose(float) first and falls back to a no-argument renderPose(). Only a missing
     * float overload triggers the fallback; invocation errors propagate to the caller.
     */
    private static Object renderPose(Object subLevel, float partialTick) throws ReflectiveOperationException {
        try {
            return subLevel.getClass().getMethod("renderPose", float.class).invoke(subLevel, partialTick);
        } catch (NoSuchMethodException exception) {
            return subLevel.getClass().getMethod("renderPose").invoke(subLevel);
        }
    }

    private static Object containingEntity(Reflection api, Entity entity) throws ReflectiveOperationException {
        return api.containingEntity() == null ? null : api.containingEntity().invoke(api.helper(), entity);
    }

    /**
     * Each axis is lerped from the previous tick's position to the current one. For example,
     * partialTick 0.5 with xo 10 and x 12 gives 11, and the eye height is added to y.
     */
    private static Vec3 interpolatedEyePosition(Entity entity, float partialTick) {
        return new Vec3(
            Mth.lerp(partialTick, entity.xo, entity.getX()),
            Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
            Mth.lerp(partialTick, entity.zo, entity.getZ()));
    }

    private static Vec3 transformPosition(Object renderPose, Vec3 position)
            throws ReflectiveOperationException {
        Method transformPosition = renderPose.getClass().getMethod("transformPosition", Vec3.class);
        return (Vec3) transformPosition.invoke(renderPose, position);
    }

    private record Reflection(Object helper, Method trackingSubLevel, Method eyePosition, Method containingEntity,
                              Method containingBlockEntity, Method containingPosition, Method transformNormal) {
        /**
         * This record is reused only when the very same Method object is passed; otherwise every
         * lookup is copied alongside the new one.
         */
        Reflection withTransformNormal(Method method) {
            return transformNormal == method ? this : new Reflection(
                helper, trackingSubLevel, eyePosition, containingEntity, containingBlockEntity, containingPosition, method);
        }
    }

    /**
     * Per-call result of context(): the lookups with transformNormal filled in, the stand's world
     * eye, and the pose used to derive it.
     */
    private record Context(Reflection reflection, Vec3 eyePosition, Object renderPose) {
    }
}

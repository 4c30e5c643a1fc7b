/*
 * Renders the level from a tripod camera stand's lens into an offscreen target and reads back a
 * 400×320 centre crop, then restores the player's view. When Minecraft's main render target field
 * can be set by reflection, it is swapped for a separate camera target during the render.
 * Otherwise the player's frame is copied to a backup, drawn over, and copied back. While a frame
 * renders, static flags make cameraEntityOverride and lensPosition return the stand and a frozen
 * lens point, limited to the outermost level render entered during the capture. All of this runs
 * on the render thread, and enterRenderLevel and exitRenderLevel must be called in pairs.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL30;

/** Renders world frames from a tripod camera's point of view while keeping the player's own frame intact. */
public final class TimedCameraFrameRenderer {

    /**
     * Null when the field cannot be found or made accessible, which sends capture down the backup
     * path.
     */
    private static final Field MAIN_RENDER_TARGET_FIELD = findMainRenderTargetField();
    private static TextureTarget cameraFrameTarget;
    private static TextureTarget filmReadbackTarget;
    private static TextureTarget playerFrameBackup;
    private static boolean renderingCameraFrame;
    private static Entity renderingCameraEntity;
    /**
     * Computed once per capture so every lens lookup during that frame agrees.
     */
    private static Vec3 frozenCameraLens;
    private static UUID suppressedCameraEntityId;
    /**
     * Nesting count of level renders; cameraRenderDepth holds the depth that belongs to the camera
     * frame, or -1 when none does.
     */
    private static int renderLevelDepth;
    private static int cameraRenderDepth = -1;

    private TimedCameraFrameRenderer() {
    }

    public static boolean isRenderingCameraFrame() {
        return renderingCameraFrame;
    }

    public static void beginCameraEntitySuppression(final CameraStandEntity stand) {
        // A null stand clears the suppression.
        suppressedCameraEntityId = stand == null ? null : stand.getUUID();
    }

    public static void endCameraEntitySuppression() {
        suppressedCameraEntityId = null;
    }

    /** Hides only the tripod whose point of view is currently being filmed. */
    public static boolean shouldSuppressCameraEntity(final Entity entity) {
        return entity != null && suppressedCameraEntityId != null
                && suppressedCameraEntityId.equals(entity.getUUID());
    }

    /**
     * Reads back the player's current frame as the same 400×320 crop, then rebinds the main target
     * because the crop leaves other framebuffers bound.
     */
    static NativeImage captureMainView(final Minecraft minecraft) {
        RenderSystem.assertOnRenderThread();
        final RenderTarget mainRenderTarget = minecraft.getMainRenderTarget();
        final RenderTarget readbackTarget = downsampleForFilm(mainRenderTarget);
        final NativeImage image = Screenshot.takeScreenshot(readbackTarget);
        mainRenderTarget.bindWrite(true);
        return image;
    }

    public static Entity cameraEntityOverride(final Minecraft minecraft) {
        // The stand replaces the camera entity only at the recorded depth, so a nested level
        // render inside the camera frame sees the normal camera entity.
        return renderingCameraFrame && renderingCameraEntity != null
                && renderLevelDepth == cameraRenderDepth
                ? renderingCameraEntity
                : minecraft.getCameraEntity();
    }

    public static Vec3 lensPosition(final CameraStandEntity stand,
                                    final float partialTick) {
        // During a capture of this same stand, returns the frozen point so all calls agree;
        // otherwise it computes a fresh one.
        if (renderingCameraFrame && renderingCameraEntity == stand
                && frozenCameraLens != null) {
            return frozenCameraLens;
        }
        return calculateLensPosition(stand, partialTick);
    }

    /**
     * Interpolates pose by partialTick, rotates a fixed offset by pitch and then yaw, and adds
     * 1.2375 above the feet. With pitch and yaw at 0, the 180° turn flips x and z, placing the
     * lens at the feet plus (-0.05625, 1.51875, 0.403125). SableCameraCompatibility receives the
     * offset relative to the eye and may supply the position itself.
     */
    private static Vec3 calculateLensPosition(final CameraStandEntity stand,
                                              final float partialTick) {
        final double entityX = Mth.lerp(partialTick, stand.xo, stand.getX());
        final double entityY = Mth.lerp(partialTick, stand.yo, stand.getY());
        final double entityZ = Mth.lerp(partialTick, stand.zo, stand.getZ());
        final float yaw = Mth.rotLerp(partialTick, stand.yRotO, stand.getYRot());
        final float pitch = Mth.lerp(partialTick, stand.xRotO, stand.getXRot());
        final Vector3f lensOffset = new Vector3f(0.05625F, 2.25F * 0.125F, -0.403125F);
        lensOffset.rotateX((float) Math.toRadians(-pitch));
        lensOffset.rotateY((float) Math.toRadians(-yaw + 180F));
        final Vec3 localEyeToLens = new Vec3(lensOffset.x, 1.2375D
                + lensOffset.y - stand.getEyeHeight(), lensOffset.z);
        final Vec3 movingLens = SableCameraCompatibility.videoLensPosition(
                stand, partialTick, localEyeToLens);
        if (movingLens != null) {
            return movingLens;
        }
        return new Vec3(entityX + lensOffset.x, entityY + 1.2375D
                + lensOffset.y, entityZ + lensOffset.z);
    }

    public static void enterRenderLevel() {
        renderLevelDepth++;
        // Only the first level render entered while a camera frame is active is marked as the
        // camera's.
        if (renderingCameraFrame && cameraRenderDepth < 0) {
            cameraRenderDepth = renderLevelDepth;
        }
    }

    public static void exitRenderLevel() {
        if (renderLevelDepth == cameraRenderDepth) {
            cameraRenderDepth = -1;
        }
        // Depth never drops below zero, so an unmatched exit is absorbed.
        renderLevelDepth = Math.max(0, renderLevelDepth - 1);
    }

    static NativeImage capture(final Minecraft minecraft,
                               final int cameraStandId) throws Exception {
        // Throws if the level is gone or the id no longer names a camera stand.
        if (minecraft.level == null
                || !(minecraft.level.getEntity(cameraStandId) instanceof final CameraStandEntity stand)) {
            throw new IllegalStateException("The tripod camera is no longer available");
        }
        return capture(minecraft, stand);
    }

    /**
     * Creates or resizes the offscreen targets ahead of the first capture.
     */
    static void warmUp(final Minecraft minecraft) {
        RenderSystem.assertOnRenderThread();
        final RenderTarget mainTarget = minecraft.getMainRenderTarget();
        ensureCameraTarget(mainTarget);
        if (filmReadbackTarget == null) {
            filmReadbackTarget = new TextureTarget(400, 320, false, Minecraft.ON_OSX);
        }
    }

    static NativeImage capture(final Minecraft minecraft,
                               final CameraStandEntity stand) throws Exception {
        if (minecraft.level == null || stand == null) {
            throw new IllegalStateException("The tripod camera is no longer available");
        }
        RenderSystem.assertOnRenderThread();
        final RenderTarget playerTarget = minecraft.getMainRenderTarget();
        ensureCameraTarget(playerTarget);
        // The swap path keeps the player's frame untouched; the backup path is used if the field
        // is missing or setting it is refused.
        if (MAIN_RENDER_TARGET_FIELD == null) {
            return captureWithPlayerFrameBackup(minecraft, stand, playerTarget);
        }
        try {
            MAIN_RENDER_TARGET_FIELD.set(minecraft, cameraFrameTarget);
            return renderCameraFrame(minecraft, stand, cameraFrameTarget, playerTarget, true);
        } catch (final IllegalAccessException exception) {
            return captureWithPlayerFrameBackup(minecraft, stand, playerTarget);
        }
    }

    private static NativeImage captureWithPlayerFrameBackup(final Minecraft minecraft,
                                                            final CameraStandEntity stand,
                                                            final RenderTarget playerTarget) throws Exception {
        // Color and depth are saved, and renderCameraFrame copies them back in its finally block.
        ensureBackup(playerTarget);
        blit(playerTarget, playerFrameBackup);
        return renderCameraFrame(minecraft, stand, playerTarget, playerTarget, false);
    }

    /**
     * The finally block undoes every change even if rendering throws. It restores the crosshair
     * entity, hit result, camera type and flags, puts back the player's target, and re-runs camera
     * setup for the player's entity so later rendering uses the player's view.
     */
    private static NativeImage renderCameraFrame(final Minecraft minecraft,
                                                 final CameraStandEntity stand,
                                                 final RenderTarget captureTarget,
                                                 final RenderTarget playerTarget,
                                                 final boolean targetWasSwapped) throws Exception {
        final Entity savedCrosshairEntity = minecraft.crosshairPickEntity;
        final HitResult savedHitResult = minecraft.hitResult;
        final CameraType savedCameraType = minecraft.options.getCameraType();
        try {
            final float partialTick = minecraft.getTimer()
                    .getGameTimeDeltaPartialTick(true);
            // Calculated directly, before the flag is set, so it is not read back from the frozen
            // value.
            frozenCameraLens = calculateLensPosition(stand, partialTick);
            renderingCameraFrame = true;
            renderingCameraEntity = stand;
            // First person keeps the view at the stand's lens instead of a third-person offset.
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            // Cleared and then bound so renderLevel draws into this target.
            captureTarget.clear(Minecraft.ON_OSX);
            captureTarget.bindWrite(true);
            minecraft.gameRenderer.renderLevel(minecraft.getTimer());
            final RenderTarget readbackTarget = downsampleForFilm(captureTarget);
            return Screenshot.takeScreenshot(readbackTarget);
        } finally {
            if (targetWasSwapped) {
                MAIN_RENDER_TARGET_FIELD.set(minecraft, playerTarget);
            }
            minecraft.crosshairPickEntity = savedCrosshairEntity;
            minecraft.hitResult = savedHitResult;
            minecraft.options.setCameraType(savedCameraType);
            renderingCameraEntity = null;
            frozenCameraLens = null;
            cameraRenderDepth = -1;
            renderingCameraFrame = false;
            if (!targetWasSwapped) {
                blit(playerFrameBackup, playerTarget);
            }
            playerTarget.bindWrite(true);
            if (minecraft.level != null && minecraft.getCameraEntity() != null) {
                final float partialTick = minecraft.getTimer()
                        .getGameTimeDeltaPartialTick(true);
                // The camera is detached unless the saved type was first person, and mirrored as
                // that type specifies.
                minecraft.gameRenderer.getMainCamera().setup(
                        minecraft.level,
                        minecraft.getCameraEntity(),
                        savedCameraType != CameraType.FIRST_PERSON,
                        savedCameraType.isMirrored(),
                        partialTick);
            }
        }
    }

    /**
     * Keeps the camera target, with depth, at the main target's size so the swapped render fills
     * it.
     */
    private static void ensureCameraTarget(final RenderTarget mainTarget) {
        final int width = mainTarget.width;
        final int height = mainTarget.height;
        if (cameraFrameTarget == null) {
            cameraFrameTarget = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        } else if (cameraFrameTarget.width != width || cameraFrameTarget.height != height) {
            cameraFrameTarget.resize(width, height, Minecraft.ON_OSX);
        }
    }

    private static void ensureBackup(final RenderTarget mainTarget) {
        if (playerFrameBackup == null) {
            playerFrameBackup = new TextureTarget(mainTarget.width, mainTarget.height,
                    true, Minecraft.ON_OSX);
        } else if (playerFrameBackup.width != mainTarget.width
                || playerFrameBackup.height != mainTarget.height) {
            playerFrameBackup.resize(mainTarget.width, mainTarget.height, Minecraft.ON_OSX);
        }
    }

    /**
     * Crops the largest centred 5:4 region and stretches it with nearest filtering onto 400×320.
     * For 1920×1080, a full width would need height 1536, which exceeds 1080, so the crop becomes
     * 1350×1080 starting at x 285. The read and draw framebuffers are left bound, so callers
     * rebind afterwards.
     */
    private static RenderTarget downsampleForFilm(final RenderTarget source) {
        if (filmReadbackTarget == null) {
            filmReadbackTarget = new TextureTarget(400, 320, false, Minecraft.ON_OSX);
        }
        final double targetAspect = 400D / 320D;
        int sourceWidth = source.width;
        int sourceHeight = (int) Math.round(sourceWidth / targetAspect);
        if (sourceHeight > source.height) {
            sourceHeight = source.height;
            sourceWidth = (int) Math.round(sourceHeight * targetAspect);
        }
        final int sourceX = (source.width - sourceWidth) / 2;
        final int sourceY = (source.height - sourceHeight) / 2;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, filmReadbackTarget.frameBufferId);
        GL30.glBlitFramebuffer(sourceX, sourceY, sourceX + sourceWidth, sourceY + sourceHeight,
                0, 0, 400, 320, GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
        return filmReadbackTarget;
    }

    private static void blit(final RenderTarget source, final RenderTarget destination) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.frameBufferId);
        // Depth blits require GL_NEAREST; sizes match here because ensureBackup keeps the backup
        // at the main target's size.
        GL30.glBlitFramebuffer(0, 0, source.width, source.height, 0, 0,
                destination.width, destination.height,
                GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT, GL30.GL_NEAREST);
    }

    /**
     * Returns the accessible field, or null on any failure.
     */
    private static Field findMainRenderTargetField() {
        try {
            final Field field = Minecraft.class.getDeclaredField("mainRenderTarget");
            field.setAccessible(true);
            return field;
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}

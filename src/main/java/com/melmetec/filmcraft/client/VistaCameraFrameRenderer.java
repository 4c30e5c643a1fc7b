/*
 * Renders a camera stand's view into an off-screen 400×320 texture through Vista's level renderer,
 * then reads that texture back as a NativeImage. Both capture and warmUp make sure the texture
 * exists, record the current dimension and call render. The render method raises a one-shot permit
 * and a capturing flag around a single VistaLevelRenderer.render call, and clears both in a
 * finally block. Callers can read the flag through isCapturing, and can take the permit through
 * consumeTopLevelRenderPermit, which returns true to the first caller only. All state is static
 * and unsynchronized, so capture and warmUp assert they are on the render thread.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.util.UUID;

import net.mehvahdjukaar.moonlight.core.client.DummyCamera;
import net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer;
import net.mehvahdjukaar.vista.client.textures.PerspectiveTexture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/// Captures Filmcraft cameras with Vista's ordinary world renderer.
///
/// Each capture makes one top-level call to [VistaLevelRenderer], guarded by a single-use permit.
public final class VistaCameraFrameRenderer {
    /**
     * The same object is passed to Vista on every render call, so each capture presents one
     * constant token.
     */
    private static final Object CAPTURE_TOKEN = new Object();
    /**
     * Reused across captures and recreated by ensureTexture when it is null or closed.
     */
    private static CaptureTexture captureTexture;
    /**
     * Null until the first capture or warm-up, so a capture with no earlier warm-up counts as a
     * dimension change and renders twice.
     */
    private static ResourceKey<Level> lastDimension;
    /**
     * Set just before each render and cleared by the first consumeTopLevelRenderPermit call or by
     * render's finally block, whichever comes first.
     */
    private static boolean topLevelRenderPermit;
    private static boolean capturing;

    private VistaCameraFrameRenderer() {
    }

    /// Captures one complete Filmcraft frame.
    static NativeImage capture(Minecraft minecraft, CameraStandEntity viewer) {
        RenderSystem.assertOnRenderThread();
        ensureTexture();
        var dimension = minecraft.level.dimension();
        // Example: after a warm-up in the overworld, a capture there renders once; the first
        // capture after moving to the nether renders twice.
        boolean dimensionChanged = !dimension.equals(lastDimension);
        lastDimension = dimension;
        render(minecraft, viewer);
        if (dimensionChanged) {
            // The first frame in a new dimension is rendered twice.
            render(minecraft, viewer);
        }
        // Reads the render target after the last pass, so when two passes ran the image comes from
        // the second.
        return Screenshot.takeScreenshot(captureTexture.getRenderTarget());
    }

    /// Renders one frame ahead of capture so the texture and viewer already exist.
    static void warmUp(Minecraft minecraft, CameraStandEntity viewer) {
        RenderSystem.assertOnRenderThread();
        ensureTexture();
        // Recording the dimension here means a capture that follows in the same dimension renders
        // only once.
        lastDimension = minecraft.level.dimension();
        render(minecraft, viewer);
    }

    private static void render(Minecraft minecraft, CameraStandEntity viewer) {
        // Both flags are raised before Vista is entered, so code reached during the render can see
        // them; the finally block clears them even if rendering throws.
        topLevelRenderPermit = true;
        capturing = true;
        try {
            VistaLevelRenderer.render(captureTexture, CAPTURE_TOKEN,
                    (camera, partialTick) -> {
                        // After the standard setup, a DummyCamera is moved to the lens position
                        // and given the viewer's yaw and pitch; other camera types keep the setup
                        // result.
                        camera.setup(minecraft.level, viewer, false, false, partialTick);
                        if (camera instanceof DummyCamera dummy) {
                            dummy.setPosition(TimedCameraFrameRenderer.lensPosition(viewer, partialTick));
                            dummy.setRotation(viewer.getYRot(), viewer.getXRot());
                        }
                    }, CameraClientControls.captureFov(minecraft), false, null, null,
                    minecraft.options.renderDistance().get() * 16);
        } finally {
            topLevelRenderPermit = false;
            capturing = false;
        }
    }

    public static boolean isCapturing() {
        return capturing;
    }

    /**
     * Within one render, only the first call returns true; every later call, and any call outside
     * a render, returns false.
     */
    public static boolean consumeTopLevelRenderPermit() {
        if (!topLevelRenderPermit) {
            return false;
        }
        topLevelRenderPermit = false;
        return true;
    }

    public static boolean isRenderingLiveFeed() {
        return VistaLevelRenderer.isRenderingLiveFeed();
    }

    private static void ensureTexture() {
        if (captureTexture == null || captureTexture.closed) {
            captureTexture = new CaptureTexture();
            // Called straight after construction, so the texture's id is requested before any
            // render uses it.
            captureTexture.getId();
        }
    }

    /**
     * Each instance has the same fixed name and size, plus a fresh random UUID.
     */
    private static final class CaptureTexture extends PerspectiveTexture {
        private CaptureTexture() {
            super(ResourceLocation.fromNamespaceAndPath(
                    "filmcraft", "vista_camera_capture"), 400, 320, UUID.randomUUID());
        }

        @Override
        protected void refresh() {
            // Captures are rendered on demand; no periodic refresh.
        }
    }
}

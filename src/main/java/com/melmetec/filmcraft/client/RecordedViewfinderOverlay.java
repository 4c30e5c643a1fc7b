/*
 * Draws a camcorder-style viewfinder over the HUD: a 320:256 frame centred on screen with dark
 * fill outside it, an optional composition guide and a no-film icon. Each render builds one pose
 * that scales about the screen centre for the opening zoom, then adds view-bob sway and an offset
 * that trails camera turns. open() starts the zoom and seeds the stored rotations. Without it the
 * frame shows at full size and trails from rotation 0.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class RecordedViewfinderOverlay {
    private static final ResourceLocation VIEWFINDER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/viewfinder/video_viewfinder.png");
    private static final ResourceLocation CROSSHAIR_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/viewfinder/video_crosshair.png");
    private static final ResourceLocation RULE_OF_THIRDS_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/viewfinder/video_rule_of_thirds.png");
    private static final ResourceLocation NO_FILM_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/viewfinder/no_film.png");
    private static final int BACKGROUND_COLOR = 0xFA1F1D1B;
    private static final long OPEN_ANIMATION_MS = 300L;

    /**
     * -1 means open() has not run, and openingScale then returns 1.
     */
    private long openedAt = -1L;
    /**
     * Current and trailing pitch and yaw; the trailing pair is pulled toward the current one each
     * frame.
     */
    private float xRot, yRot, xRot0, yRot0;

    public void open() {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        openedAt = System.currentTimeMillis();
        xRot = camera.getXRot();
        yRot = camera.getYRot();
        xRot0 = xRot;
        yRot0 = yRot;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker, int composition, boolean noFilm, boolean recording, int remainingSeconds) {
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        // Fits the largest 320:256 window on screen. A 480x270 GUI gives 337x270 at left 71, top
        // 0, with shadowSize max(24, 27) = 27.
        int windowHeight = Math.min(screenHeight, screenWidth * 256 / 320);
        int windowWidth = windowHeight * 320 / 256;
        int left = (screenWidth - windowWidth) / 2;
        int top = (screenHeight - windowHeight) / 2;
        int shadowSize = Math.max(24, windowHeight / 10);
        // The fills reach far past the screen so the dark surround still covers it after the pose
        // shrinks or shifts.
        int extent = 10_000;

        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Moving to the centre before scaling and back afterwards makes zoom and sway pivot on the
        // screen centre.
        pose.translate(screenWidth / 2f, screenHeight / 2f, 0f);
        float openingScale = this.openingScale();
        pose.scale(openingScale, openingScale, openingScale);
        applyBobView(pose, deltaTracker);
        applyMovementDelay(pose, deltaTracker);
        pose.translate(-screenWidth / 2f, -screenHeight / 2f, 0f);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The four bands cover all but the window inset by shadowSize, so the fill runs under the
        // edge of the viewfinder texture.
        graphics.fill(-extent, top + shadowSize, left + shadowSize, top + windowHeight - shadowSize, BACKGROUND_COLOR);
        graphics.fill(left + windowWidth - shadowSize, top + shadowSize, extent, top + windowHeight - shadowSize, BACKGROUND_COLOR);
        graphics.fill(-extent, -extent, extent, top + shadowSize, BACKGROUND_COLOR);
        graphics.fill(-extent, top + windowHeight - shadowSize, extent, extent, BACKGROUND_COLOR);

        blitTranslucent(graphics, VIEWFINDER_TEXTURE, left, top, windowWidth, windowHeight);

        // 1 selects the crosshair and 2 the rule of thirds; any other value draws no guide.
        if (composition == 1) {
            graphics.blit(CROSSHAIR_TEXTURE, left, top, windowWidth, windowHeight, 0f, 0f, 256, 256, 256, 256);
        } else if (composition == 2) {
            graphics.blit(RULE_OF_THIRDS_TEXTURE, left, top, windowWidth, windowHeight, 0f, 0f, 320, 256, 320, 256);
        }

        if (noFilm) {
            graphics.blit(NO_FILM_TEXTURE, left + windowWidth / 2 - 12, top + windowHeight - 18, 0.0F, 0.0F, 23, 18, 23, 18);
        }

        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        pose.popPose();
    }

    /**
     * Stretches the whole texture (UV 0 to 1) over the rectangle through the tesselator, using the
     * current pose matrix.
     */
    private static void blitTranslucent(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height) {
        // Flushes batched GuiGraphics draws first so they land beneath this direct draw.
        graphics.flush();
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f matrix = graphics.pose().last().pose();
        int right = x + width;
        int bottom = y + height;
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );
        buffer.addVertex(matrix, x, y, 0.0F).setUv(0.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
        buffer.addVertex(matrix, x, bottom, 0.0F).setUv(0.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
        buffer.addVertex(matrix, right, bottom, 0.0F).setUv(1.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
        buffer.addVertex(matrix, right, y, 0.0F).setUv(1.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private float openingScale() {
        if (this.openedAt < 0) return 1.0F;
        // Ease-out from half size over 300 ms. At 150 ms progress is 0.5, eased is 1 - 2^-5 =
        // 0.969 and scale is about 0.984; from 300 ms on it stays near 0.9995.
        float progress = Math.min(1.0F, (System.currentTimeMillis() - this.openedAt) / (float) OPEN_ANIMATION_MS);
        float eased = (float) (1.0 - Math.pow(2.0, -10.0 * progress));
        return Mth.lerp(eased, 0.5F, 1.0F);
    }

    private static void applyBobView(PoseStack pose, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Skipped when there is no player or the view-bobbing option is off.
        if (minecraft.player == null || !minecraft.options.bobView().get()) {
            return;
        }
        float walkSpeed = minecraft.player.walkDist - minecraft.player.walkDistO;
        // Walk distance is extrapolated by the partial tick and negated. It then drives a sideways
        // sway, a vertical offset that is never positive, and a roll, all scaled by the
        // interpolated bob.
        float walkDistance = -(minecraft.player.walkDist + walkSpeed * deltaTracker.getGameTimeDeltaPartialTick(false));
        float bob = Mth.lerp(deltaTracker.getGameTimeDeltaPartialTick(false), minecraft.player.oBob, minecraft.player.bob);

        pose.translate(
                Mth.sin(walkDistance * (float) Math.PI) * bob * 3.0F,
                -Math.abs(Mth.cos(walkDistance * (float) Math.PI) * bob) * 3.0F,
                0.0F
        );
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(walkDistance * (float) Math.PI) * bob * 3.0F));
    }

    private void applyMovementDelay(PoseStack pose, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Share of the gap closed this frame: 0.6 per elapsed tick, capped at 1.
        float tickDelta = Math.min(deltaTracker.getGameTimeDeltaTicks() * 0.6F, 1.0F);
        // The trail moves toward last frame's rotation before that rotation is refreshed, so a
        // turn shows its full gap for one frame and then decays.
        this.xRot0 = Mth.lerp(tickDelta, this.xRot0, this.xRot);
        this.yRot0 = Mth.lerp(tickDelta, this.yRot0, this.yRot);

        Camera camera = minecraft.gameRenderer.getMainCamera();
        this.xRot = camera.getXRot();
        this.yRot = camera.getYRot();

        double guiScale = minecraft.getWindow().getGuiScale();
        // The gap is divided by GUI scale and tripled, so a 10 degree yaw gap at scale 2 shifts
        // the frame 15 units left.
        double rotationX = (this.yRot - this.yRot0) / guiScale * 3.0;
        double rotationY = (this.xRot - this.xRot0) / guiScale * 3.0;
        pose.translate(-rotationX, -rotationY, 0.0);
    }
}

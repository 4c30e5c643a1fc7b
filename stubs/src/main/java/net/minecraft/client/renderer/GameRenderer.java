// Stand-in for Minecraft's GameRenderer: sets up the main camera, posts the viewport events, has the level renderer clear the main target, posts hand events.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture;
    private boolean renderHand = true;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.lightTexture = new LightTexture(this, minecraft);
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public Camera getMainCamera() { return mainCamera; }
    public LightTexture lightTexture() { return lightTexture; }
    public void setRenderHand(boolean renderHand) { this.renderHand = renderHand; }

    /** One frame's world pass (the GUI pass is the caller's). */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        RenderSystem.replayQueue();
        if (renderLevel && minecraft.level != null) renderLevel(deltaTracker);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        Entity viewer = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        if (minecraft.level == null || viewer == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        CameraType cameraType = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, viewer, !cameraType.isFirstPerson(), cameraType.isMirrored(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(
                this, mainCamera, partialTick, mainCamera.getYRot(), mainCamera.getXRot(), 0.0F));
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(
                this, mainCamera, partialTick, minecraft.options.fov().get(), true)).getFOV();
        int width = Math.max(1, minecraft.getMainRenderTarget().width);
        int height = Math.max(1, minecraft.getMainRenderTarget().height);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), (float) width / height, 0.05F, 1024.0F);
        Matrix4f frustum = new Matrix4f().rotateX((float) Math.toRadians(mainCamera.getXRot()))
                .rotateY((float) Math.toRadians(mainCamera.getYRot() + 180.0F));
        minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, frustum, projection);
        if (renderHand && !mainCamera.isDetached() && minecraft.player != null) {
            for (InteractionHand hand : InteractionHand.values()) {
                NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), minecraft.renderBuffers().bufferSource(),
                        LightTexture.FULL_BRIGHT, partialTick, minecraft.player.getItemInHand(hand)));
            }
        }
    }
}

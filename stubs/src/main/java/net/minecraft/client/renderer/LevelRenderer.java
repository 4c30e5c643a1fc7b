// Stand-in for Minecraft's LevelRenderer: clears the main target to a sky colour and posts the NeoForge render stages; draws no world.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public class LevelRenderer {
    private static final List<RenderLevelStageEvent.Stage> STAGES = List.of(
            RenderLevelStageEvent.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_ENTITIES, RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
            RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_WEATHER,
            RenderLevelStageEvent.Stage.AFTER_LEVEL);
    private final Minecraft minecraft;
    private int skyColor = 0xFF78A7FF;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Stand-in only: the ARGB colour the main target is cleared to. */
    public void setSkyColor(int argb) {
        skyColor = argb;
    }

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        RenderTarget target = minecraft.getMainRenderTarget();
        target.bindWrite(true);
        GL11.glClearColor((skyColor >> 16 & 0xFF) / 255.0F, (skyColor >> 8 & 0xFF) / 255.0F,
                (skyColor & 0xFF) / 255.0F, (skyColor >>> 24) / 255.0F);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().mul(frustumMatrix);
        for (RenderLevelStageEvent.Stage stage : STAGES) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, deltaTracker, camera));
        }
    }
}

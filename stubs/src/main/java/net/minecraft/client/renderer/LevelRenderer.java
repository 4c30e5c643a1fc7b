// Stand-in for Minecraft's LevelRenderer: clears the main target to a sky colour, posts the NeoForge render stages, lists the entities it would draw and runs the block entity renderers into a recording buffer source; draws no terrain.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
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
    /** Stand-in only: the entities the last renderLevel drew, for read-back. */
    public final List<Entity> renderedEntities = new ArrayList<>();
    private MultiBufferSource.BufferSource blockEntityBuffers = new MultiBufferSource.BufferSource();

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
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(poseStack, camera, deltaTracker);
            if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) renderBlockEntities(poseStack, camera, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, deltaTracker, camera));
        }
    }

    /** As in the game, the camera's own entity is drawn only when the camera is detached from it. */
    private void renderEntities(PoseStack poseStack, Camera camera, DeltaTracker deltaTracker) {
        renderedEntities.clear();
        if (minecraft.level == null) return;
        Vec3 cameraPos = camera.getPosition();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity != camera.getEntity() || camera.isDetached()) {
                renderEntity(entity, cameraPos.x, cameraPos.y, cameraPos.z, deltaTracker.getGameTimeDeltaPartialTick(false),
                        poseStack, minecraft.renderBuffers().bufferSource());
            }
        }
    }

    private void renderEntity(Entity entity, double camX, double camY, double camZ, float partialTick, PoseStack poseStack,
                              MultiBufferSource bufferSource) {
        renderedEntities.add(entity);
    }

    /** Every loaded block entity of the client level with a registered renderer, relative to the camera. */
    @SuppressWarnings("unchecked")
    private void renderBlockEntities(PoseStack poseStack, Camera camera, DeltaTracker deltaTracker) {
        blockEntityBuffers = new MultiBufferSource.BufferSource();
        if (minecraft.level == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cameraPos = camera.getPosition();
        for (LevelChunk chunk : List.copyOf(minecraft.level.getChunkSource().loadedChunks())) {
            for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                BlockEntityRenderer<BlockEntity> renderer = (BlockEntityRenderer<BlockEntity>) Launcher.blockEntityRenderers.get(blockEntity.getType());
                if (renderer == null || blockEntity.isRemoved()) continue;
                BlockPos pos = blockEntity.getBlockPos();
                poseStack.pushPose();
                poseStack.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
                renderer.render(blockEntity, partialTick, poseStack, blockEntityBuffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            }
        }
        blockEntityBuffers.endBatch();
    }

    /** Stand-in read-back: what the block entity renderers drew in the last frame. */
    public MultiBufferSource.BufferSource blockEntityBuffers() {
        return blockEntityBuffers;
    }
}

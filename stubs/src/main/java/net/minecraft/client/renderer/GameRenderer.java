// Stand-in for Minecraft's GameRenderer: picks what the crosshair is on, sets up the main camera, posts the viewport events, has the level renderer clear the main target, posts hand events.
package net.minecraft.client.renderer;

import java.util.Optional;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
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

    /**
     * The crosshair pick (each client tick), from the camera entity's eyes along its look: the first non-air block within
     * the player's block reach, or a nearer pickable entity whose box the ray meets within entity reach; else a miss.
     */
    public void pick(float partialTick) {
        Entity viewer = minecraft.getCameraEntity();
        if (viewer == null || minecraft.level == null || minecraft.player == null) return;
        Vec3 eye = viewer.getEyePosition(partialTick);
        Vec3 look = Vec3.directionFromRotation(viewer.getXRot(), viewer.getYRot());
        HitResult hit = clipBlocks(minecraft.level, eye, look, minecraft.player.blockInteractionRange());
        double entityRange = minecraft.player.entityInteractionRange();
        if (hit != null) entityRange = Math.min(entityRange, hit.getLocation().distanceTo(eye));
        Vec3 end = eye.add(look.scale(entityRange));
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == viewer || entity.isSpectator() || !entity.isPickable()) continue;
            // Boxes are not grown by each entity's pick radius first, unlike Minecraft.
            Optional<Vec3> at = entity.getBoundingBox().clip(eye, end);
            if (at.isPresent() && (hit == null || at.get().distanceTo(eye) < hit.getLocation().distanceTo(eye))) {
                hit = new EntityHitResult(entity, at.get());
            }
        }
        if (hit == null) hit = BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), BlockPos.containing(end));
        minecraft.hitResult = hit;
        minecraft.crosshairPickEntity = hit instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
    }

    /** Steps the ray block by block, as vanilla's block traversal does; any non-air block counts as a full cube. */
    private static BlockHitResult clipBlocks(Level level, Vec3 from, Vec3 look, double range) {
        double[] start = {from.x, from.y, from.z};
        double[] dir = {look.x, look.y, look.z};
        int[] cell = {Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z)};
        double[] next = new double[3];
        double[] step = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = dir[axis] == 0.0 ? Double.MAX_VALUE : 1.0 / Math.abs(dir[axis]);
            next[axis] = dir[axis] == 0.0 ? Double.MAX_VALUE
                    : (dir[axis] > 0.0 ? cell[axis] + 1 - start[axis] : start[axis] - cell[axis]) * step[axis];
        }
        Direction face = null;
        for (double distance = 0.0; distance <= range; ) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (!level.getBlockState(pos).isAir()) {
                return new BlockHitResult(from.add(look.scale(distance)),
                        face == null ? Direction.getNearest(-look.x, -look.y, -look.z) : face, pos, face == null);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            distance = next[axis];
            next[axis] += step[axis];
            cell[axis] += dir[axis] > 0.0 ? 1 : -1;
            face = Direction.get(dir[axis] > 0.0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE,
                    Direction.Axis.values()[axis]);
        }
        return null;
    }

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
        // The far plane is fixed at 1024 blocks, unlike Minecraft, which derives it from the
        // render distance.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), (float) width / height, 0.05F, 1024.0F);
        Matrix4f frustum = new Matrix4f().rotateX((float) Math.toRadians(mainCamera.getXRot()))
                .rotateY((float) Math.toRadians(mainCamera.getYRot() + 180.0F));
        // The block outline flag is always false here, while Minecraft passes whether an outline
        // should be drawn.
        minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, frustum, projection);
        // Only the hand events are posted, each with a fresh pose stack; no arm or held item is
        // drawn and a cancelled event changes nothing, unlike Minecraft.
        if (renderHand && !mainCamera.isDetached() && minecraft.player != null) {
            for (InteractionHand hand : InteractionHand.values()) {
                NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), minecraft.renderBuffers().bufferSource(),
                        LightTexture.FULL_BRIGHT, partialTick, minecraft.player.getItemInHand(hand)));
            }
        }
    }
}

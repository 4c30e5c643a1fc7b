package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * Draws the film camera held up to the eye for players in the handheld viewfinder pose. The held
 * stack itself switches to its viewfinder_pose model, so the camera seen at the face comes from
 * this layer and follows the head rather than the hand.
 */
final class ViewfinderCameraLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Head-local offset of the camera in blocks: 0.25 up from the neck pivot is eye height, and
     * 0.35 forward (negative z) puts the back of the camera just in front of the face.
     */
    private static final float EYE_HEIGHT = -0.25F;
    private static final float FORWARD = -0.35F;
    /**
     * Head items are drawn at 0.625 scale; the negative y and z scales flip the model from item
     * space (y up, facing +z) into the head's model space (y down, facing -z).
     */
    private static final float SCALE = 0.625F;

    ViewfinderCameraLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Only the exact stack chosen for the pose (main hand first) is drawn, and nothing for
        // players out of the pose.
        ItemStack camera = CameraClientControls.handheldViewfinderCamera(player);
        if (camera.isEmpty()) return;

        poseStack.pushPose();
        followHead(poseStack, getParentModel().head);
        poseStack.translate(0.0F, EYE_HEIGHT, FORWARD);
        poseStack.scale(SCALE, -SCALE, -SCALE);
        // No holder is passed, so the item properties read 0 and the camera keeps its regular
        // model here; the viewfinder_pose model applies only to the stack in the hand.
        Minecraft.getInstance().getItemRenderer().renderStatic(null, camera, ItemDisplayContext.HEAD, false, poseStack,
                bufferSource, player.level(), packedLight, OverlayTexture.NO_OVERLAY, player.getId());
        poseStack.popPose();
    }

    /**
     * Moves to the head's pivot (model units are 1/16 block) and turns by its rotation in Z, Y, X
     * order, the same transform the head itself is drawn with.
     */
    private static void followHead(PoseStack poseStack, ModelPart head) {
        poseStack.translate(head.x / 16.0F, head.y / 16.0F, head.z / 16.0F);
        if (head.xRot != 0.0F || head.yRot != 0.0F || head.zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(head.zRot, head.yRot, head.xRot));
        }
    }
}

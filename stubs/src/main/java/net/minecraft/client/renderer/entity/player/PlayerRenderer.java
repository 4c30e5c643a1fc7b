// Stand-in for Minecraft's PlayerRenderer: a player model (wide or slim) with layers; sets crouching before posing.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean useSlimModel) {
        // Minecraft bakes this model from the context's player layer and adds render layers such
        // as armour and cape, while this stub uses empty parts and adds no layers.
        super(context, new PlayerModel<>(humanoidRoot(), useSlimModel), 0.5F);
    }

    private static ModelPart humanoidRoot() {
        Map<String, ModelPart> parts = new HashMap<>();
        for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            parts.put(name, new ModelPart(List.of(), Map.of()));
        }
        return new ModelPart(List.of(), parts);
    }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        getModel().crouching = player.isCrouching();
        super.render(player, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}

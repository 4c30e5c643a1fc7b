// Stand-in for Minecraft's ItemRenderer: draws no item models; keeps what it was asked to render so tests can read it back.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public record Rendered(ItemStack stack, ItemDisplayContext context) {}

    private final List<Rendered> rendered = new ArrayList<>();

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                             PoseStack poseStack, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        if (!stack.isEmpty()) rendered.add(new Rendered(stack.copy(), context));
    }

    public List<Rendered> rendered() { return rendered; }
}

// Stand-in for Exposure's PhotographRenderer: draws a photograph item's exposure through the image renderer.
package io.github.mortuusars.exposure.client.render.photograph;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.mortuusars.exposure.ExposureClient;
import io.github.mortuusars.exposure.client.image.renderable.RenderableImage;
import io.github.mortuusars.exposure.world.item.PhotographItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

public class PhotographRenderer {
    /**
     * This stub ignores renderPaper and renderBackside and draws only the exposure, unlike
     * Exposure, which also draws the paper and back.
     */
    public void render(ItemStack photograph, boolean renderPaper, boolean renderBackside, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int r, int g, int b, int a) {
        if (!(photograph.getItem() instanceof PhotographItem item)) return;
        RenderableImage image = PhotographStyle.of(photograph).process(ExposureClient.renderedExposures().getOrCreate(item.getFrame(photograph)));
        if (!image.isEmpty()) ExposureClient.imageRenderer().render(image, poseStack, bufferSource, 0, 0, 1, 1, 0, 0, 1, 1, packedLight, r, g, b, a);
    }
}

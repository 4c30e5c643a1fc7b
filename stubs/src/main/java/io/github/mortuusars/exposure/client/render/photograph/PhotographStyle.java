// Stand-in for Exposure's PhotographStyle: how a photograph's exposure is shown (regular prints show it unchanged).
package io.github.mortuusars.exposure.client.render.photograph;

import io.github.mortuusars.exposure.client.image.renderable.RenderableImage;

import net.minecraft.world.item.ItemStack;

public enum PhotographStyle {
    REGULAR;

    public static PhotographStyle of(ItemStack photograph) {
        return REGULAR;
    }

    public RenderableImage process(RenderableImage image) {
        return image;
    }
}

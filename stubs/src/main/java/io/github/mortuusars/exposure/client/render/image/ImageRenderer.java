// Stand-in for Exposure's ImageRenderer: draws an image as a textured quad; here it only keeps what it was asked to draw.
package io.github.mortuusars.exposure.client.render.image;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.mortuusars.exposure.client.image.renderable.RenderableImage;

import net.minecraft.client.renderer.MultiBufferSource;

public class ImageRenderer {
    private final List<RenderableImage> rendered = new ArrayList<>();

    public void render(RenderableImage image, PoseStack poseStack, MultiBufferSource bufferSource, float minX, float minY, float maxX,
                       float maxY, float minU, float minV, float maxU, float maxV, int packedLight, int r, int g, int b, int a) {
        rendered.add(image);
        if (rendered.size() > 64) rendered.remove(0);
    }

    /** The images drawn, oldest first (the last 64). */
    public List<RenderableImage> rendered() { return List.copyOf(rendered); }
}

// Stand-in for Exposure's store of exposure images the client has received, looked up by frame (EMPTY when not received).
package io.github.mortuusars.exposure.client.image.renderable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.github.mortuusars.exposure.client.image.Image;
import io.github.mortuusars.exposure.world.camera.frame.Frame;

public class RenderedExposures {
    private final Map<String, Image> images = new ConcurrentHashMap<>();

    public RenderableImage getOrCreate(Frame frame) {
        Image image = images.get(frame.exposureId());
        return image == null ? RenderableImage.EMPTY : RenderableImage.of(new RenderableImage.Identifier(frame.exposureId()), image);
    }

    /** Stores an exposure's pixels as the server would send them. */
    public void put(String exposureId, Image image) {
        images.put(exposureId, image);
    }
}

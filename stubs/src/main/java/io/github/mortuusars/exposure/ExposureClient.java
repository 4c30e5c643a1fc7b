// Stand-in for Exposure's ExposureClient: the client-side renderers and the received exposure images.
package io.github.mortuusars.exposure;

import io.github.mortuusars.exposure.client.image.renderable.RenderedExposures;
import io.github.mortuusars.exposure.client.render.image.ImageRenderer;
import io.github.mortuusars.exposure.client.render.photograph.PhotographRenderer;

public final class ExposureClient {
    private static final ImageRenderer IMAGE_RENDERER = new ImageRenderer();
    private static final PhotographRenderer PHOTOGRAPH_RENDERER = new PhotographRenderer();
    private static final RenderedExposures RENDERED_EXPOSURES = new RenderedExposures();

    private ExposureClient() {}

    public static ImageRenderer imageRenderer() { return IMAGE_RENDERER; }
    public static PhotographRenderer photographRenderer() { return PHOTOGRAPH_RENDERER; }
    public static RenderedExposures renderedExposures() { return RENDERED_EXPOSURES; }
}

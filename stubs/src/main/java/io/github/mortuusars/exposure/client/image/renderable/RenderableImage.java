// Stand-in for Exposure's RenderableImage: an image with the identifier its texture is registered under.
package io.github.mortuusars.exposure.client.image.renderable;

import io.github.mortuusars.exposure.client.image.Image;

import net.minecraft.resources.ResourceLocation;

public interface RenderableImage {
    RenderableImage EMPTY = of(new Identifier("empty"), Image.EMPTY);

    Identifier getIdentifier();

    Image getImage();

    default int width() { return getImage().width(); }

    default int height() { return getImage().height(); }

    default boolean isEmpty() { return width() <= 0 || height() <= 0; }

    static RenderableImage of(Identifier identifier, Image image) {
        return new RenderableImage() {
            @Override public Identifier getIdentifier() { return identifier; }
            @Override public Image getImage() { return image; }
        };
    }

    record Identifier(String id) {
        public ResourceLocation toResourceLocation() {
            return ResourceLocation.fromNamespaceAndPath("exposure", "image/" + id.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
        }
    }
}

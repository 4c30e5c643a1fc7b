// Stand-in for Exposure's Image: ARGB pixels of an exposure.
package io.github.mortuusars.exposure.client.image;

public interface Image {
    Image EMPTY = of(0, 0, new int[0]);

    int width();

    int height();

    int getPixelARGB(int x, int y);

    static Image of(int width, int height, int[] argb) {
        int[] pixels = argb.clone();
        return new Image() {
            @Override public int width() { return width; }
            @Override public int height() { return height; }
            @Override public int getPixelARGB(int x, int y) { return pixels[y * width + x]; }
        };
    }
}

// Stand-in for Exposure's FilmItem: a roll of photo film with a frame count, exposed frame by frame in a camera.
package io.github.mortuusars.exposure.world.item;

import io.github.mortuusars.exposure.Exposure;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FilmItem extends Item {
    private final int frameCount;

    public FilmItem(int frameCount, Properties properties) {
        super(properties);
        this.frameCount = frameCount;
    }

    public int getMaxFrameCount(ItemStack film) {
        return frameCount;
    }

    public int getExposedFrameCount(ItemStack film) {
        return film.getOrDefault(Exposure.DataComponents.FILM_FRAMES_EXPOSED, 0);
    }

    public boolean canAddFrame(ItemStack film) {
        return getExposedFrameCount(film) < getMaxFrameCount(film);
    }

    public void addFrame(ItemStack film) {
        film.set(Exposure.DataComponents.FILM_FRAMES_EXPOSED, getExposedFrameCount(film) + 1);
    }
}

// Stand-in for Exposure's AlbumItem: the photo album item; its pages are a data component.
package io.github.mortuusars.exposure.world.item;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.item.component.album.AlbumContent;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AlbumItem extends Item {
    public AlbumItem(Properties properties) {
        super(properties);
    }

    public AlbumContent getContent(ItemStack stack) {
        return stack.getOrDefault(Exposure.DataComponents.ALBUM_CONTENT, AlbumContent.EMPTY);
    }
}

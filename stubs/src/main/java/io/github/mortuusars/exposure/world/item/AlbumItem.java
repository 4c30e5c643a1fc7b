// Stand-in for Exposure's AlbumItem: the photo album item.
package io.github.mortuusars.exposure.world.item;

import net.minecraft.world.item.Item;

public class AlbumItem extends Item {
    public AlbumItem(Properties properties) {
        super(properties);
    }
}

// Stand-in for Exposure's InterplanarProjectorItem: the camera filter whose custom name is a picture address.
package io.github.mortuusars.exposure.world.item;

import net.minecraft.world.item.Item;

public class InterplanarProjectorItem extends Item {
    public InterplanarProjectorItem(Properties properties) {
        super(properties);
    }
}

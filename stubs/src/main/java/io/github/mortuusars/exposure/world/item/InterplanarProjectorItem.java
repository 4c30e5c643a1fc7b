// Stand-in for Exposure's InterplanarProjectorItem: the camera filter whose custom name is a picture address.
package io.github.mortuusars.exposure.world.item;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class InterplanarProjectorItem extends Item {
    public InterplanarProjectorItem(Properties properties) {
        super(properties);
    }

    /** The address the projector was renamed to, if any. */
    public Optional<String> getPath(ItemStack stack) {
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name == null ? Optional.empty() : Optional.of(name.getString());
    }
}

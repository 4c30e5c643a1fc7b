// Stand-in for Exposure's PhotographItem: a photograph; its frame (which exposure it shows) is a data component.
package io.github.mortuusars.exposure.world.item;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.camera.frame.Frame;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PhotographItem extends Item {
    public PhotographItem(Properties properties) {
        super(properties);
    }

    public Frame getFrame(ItemStack stack) {
        return stack.getOrDefault(Exposure.DataComponents.PHOTOGRAPH_FRAME, Frame.EMPTY);
    }

    public void setFrame(ItemStack stack, Frame frame) {
        stack.set(Exposure.DataComponents.PHOTOGRAPH_FRAME, frame);
    }
}

// Stand-in for Exposure's AlbumPage: one album page, a photograph (or EMPTY) and an optional note.
package io.github.mortuusars.exposure.world.item.component.album;

import net.minecraft.world.item.ItemStack;

public record AlbumPage(ItemStack photograph, String note) {
    public static final AlbumPage EMPTY = new AlbumPage(ItemStack.EMPTY, "");
}

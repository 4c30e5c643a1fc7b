// Stand-in for Exposure's SignedAlbumPage: a page of a signed album, a photograph (or EMPTY) and its note as text.
package io.github.mortuusars.exposure.world.item.component.album;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public record SignedAlbumPage(ItemStack photograph, Component note) {
}

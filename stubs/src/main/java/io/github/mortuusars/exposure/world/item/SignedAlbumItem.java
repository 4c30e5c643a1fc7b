// Stand-in for Exposure's SignedAlbumItem: an album that was signed and can no longer be edited (its own item, not an AlbumItem).
package io.github.mortuusars.exposure.world.item;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.item.component.album.SignedAlbumContent;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SignedAlbumItem extends Item {
    public SignedAlbumItem(Properties properties) {
        super(properties);
    }

    public SignedAlbumContent getContent(ItemStack stack) {
        return stack.getOrDefault(Exposure.DataComponents.SIGNED_ALBUM_CONTENT, SignedAlbumContent.EMPTY);
    }
}

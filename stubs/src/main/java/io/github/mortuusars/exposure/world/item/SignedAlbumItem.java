// Stand-in for Exposure's SignedAlbumItem: an album that was signed and can no longer be edited.
package io.github.mortuusars.exposure.world.item;

public class SignedAlbumItem extends AlbumItem {
    public SignedAlbumItem(Properties properties) {
        super(properties);
    }
}

// Stand-in for Exposure's AlbumContent: the pages of an editable album.
package io.github.mortuusars.exposure.world.item.component.album;

import java.util.List;

public record AlbumContent(List<AlbumPage> pages) {
    public static final AlbumContent EMPTY = new AlbumContent(List.of());
}

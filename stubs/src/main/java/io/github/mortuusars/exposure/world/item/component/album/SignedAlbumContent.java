// Stand-in for Exposure's SignedAlbumContent: the title, author and pages of a signed album.
package io.github.mortuusars.exposure.world.item.component.album;

import java.util.List;

public record SignedAlbumContent(String title, String author, List<SignedAlbumPage> pages) {
    public static final SignedAlbumContent EMPTY = new SignedAlbumContent("", "", List.of());
}

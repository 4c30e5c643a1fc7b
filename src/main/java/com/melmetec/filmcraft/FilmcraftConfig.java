/*
 * Builds the client config spec, which holds one boolean option, pixelize_videos, defaulting to
 * true. The static initializer fills both fields before Filmcraft registers CLIENT_SPEC.
 */
package com.melmetec.filmcraft;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class FilmcraftConfig {
    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec.BooleanValue PIXELIZE_INTERPLANAR_VIDEOS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // push and pop must pair; the option's full path becomes
        // interplanar_projector.pixelize_videos.
        builder.push("interplanar_projector");
        PIXELIZE_INTERPLANAR_VIDEOS = builder
            .comment("Use recorded-film quality (400x320 at 16 FPS with a fixed 256-color palette) for URL-backed projector videos. Disable for 1280x720 playback at 16 FPS with the full RGB color range. This setting applies while watching, so it can be changed for reels that were already linked.")
            .define("pixelize_videos", true);
        builder.pop();
        CLIENT_SPEC = builder.build();
    }

    /**
     * Holds only static fields, so no instances are made.
     */
    private FilmcraftConfig() {
    }
}

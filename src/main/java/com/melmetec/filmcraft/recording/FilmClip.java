/*
 * Holds an immutable description of one clip: its id, file name, pixel size, frame rate and frame
 * count.
 */
package com.melmetec.filmcraft.recording;

import java.util.UUID;

public record FilmClip(
        UUID id,
        String fileName,
        int width,
        int height,
        int framesPerSecond,
        int frameCount
) {
    /**
     * Builds a clip with zero frames, an empty file name and the default format; each call gets
     * its own random id.
     */
    public static FilmClip empty() {
        return new FilmClip(UUID.randomUUID(), "", FilmFormat.WIDTH, FilmFormat.HEIGHT, FilmFormat.DEFAULT_FRAMES_PER_SECOND, 0);
    }
}

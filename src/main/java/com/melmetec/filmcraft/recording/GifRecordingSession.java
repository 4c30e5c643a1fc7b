/*
 * Collects ARGB frames in memory under a random session id. It then describes them as a FilmClip
 * whose file is named after the id with .gif, resolved against the given directory. finish only
 * builds this descriptor: it writes no file and keeps the stored frames.
 */
package com.melmetec.filmcraft.recording;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class GifRecordingSession {
    private final UUID id = UUID.randomUUID();
    private final List<int[]> frames = new ArrayList<>();

    public UUID id() {
        return id;
    }

    public int frameCount() {
        return frames.size();
    }

    public void addArgbFrame(int[] pixels) {
        // Each frame must hold exactly 400 × 320 = 128000 pixels. The array is cloned, so later
        // changes by the caller don't alter stored frames.
        if (pixels.length != FilmFormat.WIDTH * FilmFormat.HEIGHT) throw new IllegalArgumentException("Expected a 400x320 ARGB frame");
        frames.add(pixels.clone());
    }

    public FilmClip finish(Path filmDirectory) {
        String fileName = id + ".gif";
        return new FilmClip(id, filmDirectory.resolve(fileName).toString(), FilmFormat.WIDTH, FilmFormat.HEIGHT, FilmFormat.DEFAULT_FRAMES_PER_SECOND, frames.size());
    }
}

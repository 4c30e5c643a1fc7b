/*
 * Holds the fixed clip size and timing limits shared by the recording types. MAX_FRAMES works out
 * to 16 × 240 = 3840 frames.
 */
package com.melmetec.filmcraft.recording;

public final class FilmFormat {
    public static final int WIDTH = 400;
    public static final int HEIGHT = 320;
    public static final int DEFAULT_FRAMES_PER_SECOND = 16;
    public static final int DEFAULT_MAX_SECONDS = 240;
    public static final int MAX_FRAMES = DEFAULT_FRAMES_PER_SECOND * DEFAULT_MAX_SECONDS;

    private FilmFormat() {
    }
}

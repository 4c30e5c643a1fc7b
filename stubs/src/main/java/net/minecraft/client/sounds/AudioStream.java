// Stand-in for Minecraft's AudioStream: a source of PCM data read in chunks.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to about size bytes of PCM, or null (or an empty buffer) at the end. */
    ByteBuffer read(int size) throws IOException;
}

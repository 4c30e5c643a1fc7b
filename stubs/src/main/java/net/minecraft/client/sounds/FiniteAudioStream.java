// Stand-in for Minecraft's FiniteAudioStream: an audio stream that can be read to its end at once.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FiniteAudioStream extends AudioStream {
    ByteBuffer readAll() throws IOException;
}

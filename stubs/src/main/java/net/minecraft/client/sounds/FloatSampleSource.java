// Stand-in for Minecraft's FloatSampleSource: decodes float samples chunk by chunk and serves them as 16-bit PCM.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FloatSampleSource extends FiniteAudioStream {
    /** Hands the next decoded interleaved samples (-1..1) to output; false once the input is exhausted. */
    boolean readChunk(FloatConsumer output) throws IOException;

    @Override
    default ByteBuffer read(int size) throws IOException {
        ChunkedSampleByteBuf buffer = new ChunkedSampleByteBuf(size + 8192);
        while (buffer.size() < size && readChunk(buffer)) {
        }
        return buffer.size() == 0 ? null : buffer.get();
    }

    @Override
    default ByteBuffer readAll() throws IOException {
        ChunkedSampleByteBuf buffer = new ChunkedSampleByteBuf(16384);
        while (readChunk(buffer)) {
        }
        return buffer.get();
    }
}

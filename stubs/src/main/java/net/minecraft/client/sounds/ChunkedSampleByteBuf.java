// Stand-in for Minecraft's ChunkedSampleByteBuf: collects float samples as signed 16-bit little-endian PCM.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ChunkedSampleByteBuf implements FloatConsumer {
    private byte[] bytes;
    private int size;

    public ChunkedSampleByteBuf(int capacity) {
        this.bytes = new byte[Math.max(2, capacity & ~1)];
    }

    @Override
    public void accept(float sample) {
        if (this.size + 2 > this.bytes.length) {
            this.bytes = Arrays.copyOf(this.bytes, this.bytes.length * 2);
        }
        // This scales by 32767 with rounding, so -1.0 gives -32767, while Minecraft's conversion
        // reaches -32768.
        int value = Math.round(Math.max(-1.0F, Math.min(1.0F, sample)) * 32767.0F);
        this.bytes[this.size++] = (byte) value;
        this.bytes[this.size++] = (byte) (value >> 8);
    }

    /** A direct little-endian buffer holding everything collected so far. */
    public ByteBuffer get() {
        return ByteBuffer.allocateDirect(this.size).order(ByteOrder.LITTLE_ENDIAN).put(this.bytes, 0, this.size).flip();
    }

    public int size() {
        return this.size;
    }
}

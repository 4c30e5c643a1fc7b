// Stand-in for Minecraft's JOrbisAudioStream: decodes an Ogg Vorbis stream with JOrbis into float samples.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements FloatSampleSource {
    private static final int BUFFER_SIZE = 8192;

    private final InputStream input;
    private final SyncState syncState = new SyncState();
    private final Page page = new Page();
    private final StreamState streamState = new StreamState();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dspState = new DspState();
    private final Block block = new Block(this.dspState);
    private final AudioFormat format;
    private final float[][][] pcm = new float[1][][];
    private final int[] offsets;
    private boolean endOfInput;
    private long framesEmitted;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        Comment comment = new Comment();
        this.syncState.init();
        this.info.init();
        comment.init();
        if (!readPage()) {
            throw new IOException("Invalid Ogg header");
        }
        this.streamState.init(this.page.serialno());
        this.streamState.pagein(this.page);
        int headers = 0;
        while (headers < 3) {
            int result = this.streamState.packetout(this.packet);
            if (result == 1) {
                if (this.info.synthesis_headerin(comment, this.packet) < 0) {
                    throw new IOException("Invalid Vorbis header");
                }
                headers++;
            } else if (result < 0) {
                throw new IOException("Corrupt Vorbis header");
            } else if (readPage()) {
                this.streamState.pagein(this.page);
            } else {
                throw new IOException("Ogg stream ended inside the Vorbis headers");
            }
        }
        this.dspState.synthesis_init(this.info);
        this.block.init(this.dspState);
        this.offsets = new int[this.info.channels];
        this.format = new AudioFormat(this.info.rate, 16, this.info.channels, true, false);
    }

    /** Fills page with the next complete Ogg page; false at the end of the input. */
    private boolean readPage() throws IOException {
        while (true) {
            int result = this.syncState.pageout(this.page);
            if (result == 1) {
                return true;
            }
            if (result < 0) {
                // A gap in the page data is skipped here and syncing goes on, while the game's
                // decoder throws an exception for this result.
                continue;
            }
            if (this.endOfInput) {
                return false;
            }
            int offset = this.syncState.buffer(BUFFER_SIZE);
            int read = this.input.read(this.syncState.data, offset, BUFFER_SIZE);
            if (read <= 0) {
                this.endOfInput = true;
                this.syncState.wrote(0);
            } else {
                this.syncState.wrote(read);
            }
        }
    }

    @Override
    public AudioFormat getFormat() {
        return this.format;
    }

    @Override
    public boolean readChunk(FloatConsumer output) throws IOException {
        while (true) {
            int result = this.streamState.packetout(this.packet);
            if (result == 1) {
                if (this.block.synthesis(this.packet) == 0) {
                    this.dspState.synthesis_blockin(this.block);
                }
                emitSamples(output);
                return true;
            }
            // The game's decoder throws an IOException on this result instead of skipping ahead.
            if (result < 0) {
                // A gap in the data: skip to the next packet.
                continue;
            }
            if (!readPage()) {
                return false;
            }
            this.streamState.pagein(this.page);
        }
    }

    /** The last packet's granule position is the stream length, which cuts off the encoder's padding. */
    private void emitSamples(FloatConsumer output) {
        long end = this.packet.e_o_s != 0 && this.packet.granulepos >= 0 ? this.packet.granulepos : Long.MAX_VALUE;
        int samples;
        while ((samples = this.dspState.synthesis_pcmout(this.pcm, this.offsets)) > 0) {
            float[][] channels = this.pcm[0];
            int count = (int) Math.max(0L, Math.min(samples, end - this.framesEmitted));
            this.framesEmitted += count;
            for (int sample = 0; sample < count; sample++) {
                for (int channel = 0; channel < this.info.channels; channel++) {
                    output.accept(channels[channel][this.offsets[channel] + sample]);
                }
            }
            this.dspState.synthesis_read(samples);
        }
    }

    @Override
    public void close() throws IOException {
        this.input.close();
    }
}

/*
 * Turns Ogg-wrapped FLAC recordings made only of uncompressed (VERBATIM) 16-bit subframes into
 * interleaved little-endian PCM, or, through inspect, reports just their channel count and length.
 * Both paths walk Ogg pages the same way and regather lacing segments into packets. Packet 0 is
 * the FLAC header, whose STREAMINFO gives the channel count, and packet 1 is passed over. decode
 * hands each later non-empty packet to decodeFrame, which appends to one shared PCM buffer.
 */
package com.melmetec.filmcraft.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Minimal decoder for the fixed-format Frame by Frame movie recordings. */
public final class RecordedOggFlacDecoder {
    private RecordedOggFlacDecoder() {}

    /**
     * Uses the file name in error messages, and the stream is closed even when decoding throws.
     */
    public static DecodedAudio decode(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return decode(input, file.getFileName().toString());
        }
    }

    public static DecodedAudio decode(byte[] encoded) throws IOException {
        try (InputStream input = new ByteArrayInputStream(encoded)) {
            return decode(input, "server projector stream");
        }
    }

    private static DecodedAudio decode(InputStream input, String sourceName) throws IOException {
        // Holds the packet being assembled; it lives across pages, so a packet split over several
        // pages is joined before it is handled.
        ByteArrayOutputStream packet = new ByteArrayOutputStream(8192);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int packetNumber = 0;
        int streamChannels = 0;
        while (true) {
            byte[] pageHeader = input.readNBytes(27);
            // End of input is accepted only at a page boundary; a partial header fails the check
            // below.
            if (pageHeader.length == 0) break;
            if (pageHeader.length != 27 || pageHeader[0] != 'O' || pageHeader[1] != 'g'
                    || pageHeader[2] != 'g' || pageHeader[3] != 'S') {
                throw new IOException("Invalid Ogg page in " + sourceName);
            }
            // Byte 26 is the number of lacing values, and their sum is the payload size; lacing
            // 255, 255, 10 gives 520 bytes forming one packet.
            int segments = pageHeader[26] & 0xff;
            byte[] lacing = readExactly(input, segments);
            int payloadSize = 0;
            for (byte value : lacing) payloadSize += value & 0xff;
            byte[] payload = readExactly(input, payloadSize);
            int position = 0;
            for (byte value : lacing) {
                int length = value & 0xff;
                packet.write(payload, position, length);
                position += length;
                // A value under 255 ends the packet, while 255 means it continues in the next
                // segment or page.
                if (length < 255) {
                    byte[] completePacket = packet.toByteArray();
                    packet.reset();
                    if (packetNumber == 0) {
                        streamChannels = channelsFromHeader(completePacket);
                    } else if (packetNumber >= 2 && completePacket.length > 0) {
                        decodeFrame(completePacket, streamChannels, pcm);
                    }
                    packetNumber++;
                }
            }
        }
        // Also fails for input with no packets, where the channel count is still 0.
        if (streamChannels != 1 && streamChannels != 2) {
            throw new IOException("Unsupported recorded audio channel count");
        }
        // The rate is always reported as 44,100 Hz rather than read from STREAMINFO.
        return new DecodedAudio(pcm.toByteArray(), streamChannels, 44_100);
    }

    /**
     * Parses only the first packet. The length is the largest granule position seen, which in Ogg
     * FLAC counts samples per channel.
     */
    static AudioMetadata inspect(Path file) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream(128);
        int channels = 0;
        long sampleCount = 0;
        boolean readingHeader = true;
        try (InputStream input = Files.newInputStream(file)) {
            while (true) {
                byte[] pageHeader = input.readNBytes(27);
                if (pageHeader.length == 0) break;
                if (pageHeader.length != 27 || pageHeader[0] != 'O' || pageHeader[1] != 'g'
                        || pageHeader[2] != 'g' || pageHeader[3] != 'S') {
                    throw new IOException("Invalid Ogg page in " + file.getFileName());
                }
                // Bytes 6 to 13 hold the granule position little-endian; a page storing -1 never
                // beats the starting 0.
                sampleCount = Math.max(sampleCount, littleEndianLong(pageHeader, 6));
                int segments = pageHeader[26] & 0xff;
                byte[] lacing = readExactly(input, segments);
                int payloadSize = 0;
                for (byte value : lacing) payloadSize += value & 0xff;
                byte[] payload = readExactly(input, payloadSize);
                if (!readingHeader) continue;
                int position = 0;
                for (byte value : lacing) {
                    int length = value & 0xff;
                    packet.write(payload, position, length);
                    position += length;
                    if (length < 255) {
                        channels = channelsFromHeader(packet.toByteArray());
                        readingHeader = false;
                        break;
                    }
                }
            }
        }
        if (channels != 1 && channels != 2) {
            throw new IOException("Unsupported recorded audio channel count");
        }
        return new AudioMetadata(channels, sampleCount);
    }

    /**
     * Under the Ogg FLAC mapping, the 0x7F FLAC prefix, version, header count, fLaC marker and a
     * 4-byte block header put STREAMINFO at byte 17. The 64-bit word at byte 27 then holds sample
     * rate (20 bits), channels minus one (3), bits per sample minus one (5) and total samples
     * (36).
     */
    private static int channelsFromHeader(byte[] packet) throws IOException {
        if (packet.length < 35 || packet[0] != 0x7f || packet[1] != 'F'
                || packet[2] != 'L' || packet[3] != 'A' || packet[4] != 'C') {
            throw new IOException("Invalid Frame by Frame Ogg-FLAC header");
        }
        long streamInfo = 0;
        for (int index = 27; index < 35; index++) streamInfo = (streamInfo << 8) | (packet[index] & 0xffL);
        // Channels minus one occupies bits 41 to 43, so a stereo stream stores 1 there and 2 is
        // returned.
        return (int) ((streamInfo >>> 41) & 0x7L) + 1;
    }

    private static void decodeFrame(byte[] frame, int expectedChannels, ByteArrayOutputStream pcm)
            throws IOException {
        // Checks the 14-bit FLAC sync code and ignores the last two bits of byte 1.
        if (frame.length < 12 || (frame[0] & 0xff) != 0xff || (frame[1] & 0xfc) != 0xf8) {
            throw new IOException("Unsupported FLAC frame");
        }
        // The high nibble is the channel assignment, where 0 is mono and 1 is independent stereo.
        // The side-coded values 8 to 10 would give 9 to 11 channels and are rejected.
        int assignment = (frame[3] >>> 4) & 0x0f;
        int channels = assignment + 1;
        if (channels != expectedChannels || channels > 2) {
            throw new IOException("Unsupported FLAC channel assignment");
        }
        int offset = 4;
        int utf8First = frame[offset] & 0xff;
        // Length of the UTF-8-style frame number: one byte below 0x80, otherwise the count of
        // leading 1 bits (at least 2), so 0xE2 (1110....) gives 3.
        int utf8Bytes = utf8First < 0x80 ? 1 : Math.max(2, Integer.numberOfLeadingZeros(~utf8First << 24));
        offset += utf8Bytes;
        if (offset + 3 >= frame.length) throw new IOException("Truncated FLAC frame header");
        // Takes two bytes as block size minus one, so 0x0FFF gives 4096 samples. The offset then
        // passes those two bytes plus one more header byte.
        int samples = (((frame[offset] & 0xff) << 8) | (frame[offset + 1] & 0xff)) + 1;
        offset += 3;
        int[] channelOffsets = new int[channels];
        for (int channel = 0; channel < channels; channel++) {
            // Each subframe header byte must be 2, the VERBATIM type with no wasted bits, and is
            // followed by samples big-endian 16-bit values.
            if (offset >= frame.length || frame[offset++] != 2) {
                throw new IOException("Recorded FLAC frame is not VERBATIM");
            }
            channelOffsets[channel] = offset;
            offset += samples * 2;
            // Keeps the last two bytes of the frame for the CRC-16 footer.
            if (offset > frame.length - 2) throw new IOException("Truncated FLAC samples");
        }
        // Interleaves channels sample by sample and swaps each big-endian pair, so bytes 0x12 0x34
        // are written as 0x34 0x12.
        for (int sample = 0; sample < samples; sample++) {
            for (int channel = 0; channel < channels; channel++) {
                int sampleOffset = channelOffsets[channel] + sample * 2;
                pcm.write(frame[sampleOffset + 1]);
                pcm.write(frame[sampleOffset]);
            }
        }
    }

    private static byte[] readExactly(InputStream input, int length) throws IOException {
        byte[] data = input.readNBytes(length);
        if (data.length != length) throw new EOFException("Truncated Ogg stream");
        return data;
    }

    private static long littleEndianLong(byte[] data, int offset) {
        long value = 0L;
        for (int index = 7; index >= 0; index--) value = (value << 8) | (data[offset + index] & 0xffL);
        return value;
    }

    /**
     * pcm holds interleaved signed 16-bit little-endian samples for 1 or 2 channels.
     */
    public record DecodedAudio(byte[] pcm, int channels, int sampleRate) {}
    public record AudioMetadata(int channels, long sampleCount) {}
}

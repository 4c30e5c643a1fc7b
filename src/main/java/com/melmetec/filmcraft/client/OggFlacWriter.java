/*
 * Writes 16-bit PCM audio as an Ogg-wrapped FLAC stream, one packet per Ogg page. The constructor
 * emits the two header pages, each write call encodes up to BLOCK_SIZE samples per channel as one
 * uncompressed FLAC frame on its own page, and close ends the logical stream and closes the
 * target. The page sequence, frame number and running sample count are advanced by each call in
 * call order, and each audio page's granule position is the cumulative sample count.
 */
package com.melmetec.filmcraft.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

public final class OggFlacWriter implements AutoCloseable {
  public static final int SAMPLE_RATE = 44100;
  public static final int BLOCK_SIZE = 1024;

  private static final int BITS_PER_SAMPLE = 16;

  private final OutputStream output;
  private final int serial;
  private final long totalSamples;
  private final int channels;
  private int pageSequence;
  private int frameNumber;
  private long writtenSamples;
  private boolean closed;

  public OggFlacWriter(OutputStream output, long totalSamples, int channels) throws IOException {
    if (channels != 1 && channels != 2) {
      throw new IllegalArgumentException("Ogg FLAC output must be mono or stereo");
    }
    this.output = output;
    // Negative totals become zero, so the very first write then already carries the end-of-stream
    // flag.
    this.totalSamples = Math.max(0L, totalSamples);
    this.channels = channels;
    this.serial = ThreadLocalRandom.current().nextInt();
    // Flag 2 marks beginning of stream; header pages carry granule 0.
    this.writePage(this.firstHeaderPacket(), 0L, 2);
    this.writePage(commentPacket(), 0L, 0);
  }

  public void write(short[] left, short[] right, int sampleCount) throws IOException {
    if (this.closed) {
      throw new IOException("Audio writer is closed");
    }
    // The right array is length-checked even for mono, where it is never read.
    if (sampleCount < 1 || sampleCount > BLOCK_SIZE || left.length < sampleCount || right.length < sampleCount) {
      throw new IllegalArgumentException("Invalid FLAC audio block");
    }

    this.writtenSamples += sampleCount;
    // Flag 4 marks end of stream. E.g. totalSamples 2500 written as 1024, 1024, 452 flags only the
    // third page, whose granule is 2500.
    int flags = this.writtenSamples >= this.totalSamples ? 4 : 0;
    this.writePage(flacFrame(left, right, sampleCount, this.frameNumber++, this.channels), this.writtenSamples, flags);
  }

  @Override
  public void close() throws IOException {
    if (this.closed) {
      return;
    }
    // With no audio written, or fewer samples than declared, an empty end-of-stream page still
    // closes the logical stream.
    if (this.writtenSamples == 0L || this.writtenSamples < this.totalSamples) {
      this.writePage(new byte[0], this.writtenSamples, 4);
    }
    this.closed = true;
    // The underlying stream is closed too, so the caller need not close it separately.
    this.output.close();
  }

  private byte[] firstHeaderPacket() throws IOException {
    // 51 bytes are the 9-byte Ogg FLAC mapping prefix, the 4-byte fLaC marker, a 4-byte metadata
    // block header and the 34-byte STREAMINFO body.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(51);
    try (DataOutputStream data = new DataOutputStream(bytes)) {
      data.writeByte(0x7f);
      data.writeBytes("FLAC");
      data.writeByte(1);
      data.writeByte(0);
      // Mapping version 1.0, then a count of one further header packet, the comment packet written
      // next.
      data.writeShort(1);
      data.writeBytes("fLaC");
      // Block type 0 with the last-metadata bit clear, because the comment block follows.
      data.writeByte(0);
      writeUInt24(data, 34);
      data.writeShort(BITS_PER_SAMPLE);
      data.writeShort(BLOCK_SIZE);
      // Minimum and maximum frame sizes are written as zero.
      writeUInt24(data, 0);
      writeUInt24(data, 0);
      // STREAMINFO: sample rate, channels - 1, bits per sample - 1, total samples
      long streamInfo = ((long) SAMPLE_RATE << 44)
          | ((long) (this.channels - 1) << 41)
          | ((long) (BITS_PER_SAMPLE - 1) << 36)
          | (this.totalSamples & 0xf_ffff_ffffL);
      // The 64 bits hold 20 bits of rate, 3 of channels, 5 of sample size and 36 of total samples;
      // totals of 2^36 or more wrap.
      data.writeLong(streamInfo);
      // The 16-byte MD5 signature field is zero-filled rather than computed.
      data.write(new byte[16]);
    }
    return bytes.toByteArray();
  }

  private static byte[] commentPacket() throws IOException {
    byte[] vendor = "Frame by Frame".getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
    try (DataOutputStream payload = new DataOutputStream(payloadBytes)) {
      // Vorbis comment lengths are little-endian, unlike the big-endian FLAC fields; a zero
      // user-comment count follows the vendor string.
      writeIntLittleEndian(payload, vendor.length);
      payload.write(vendor);
      writeIntLittleEndian(payload, 0);
    }
    byte[] body = payloadBytes.toByteArray();
    ByteArrayOutputStream packetBytes = new ByteArrayOutputStream(body.length + 4);
    try (DataOutputStream packet = new DataOutputStream(packetBytes)) {
      // 0x84 is the last-metadata bit 0x80 plus block type 4.
      packet.writeByte(0x84);
      writeUInt24(packet, body.length);
      packet.write(body);
    }
    return packetBytes.toByteArray();
  }

  private static byte[] flacFrame(short[] left, short[] right, int count, int frameNumber, int channels) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 + count * channels * 2);
    // Sync code with the fixed-blocksize strategy bit clear.
    bytes.write(0xff);
    bytes.write(0xf8);
    // block size stored as 16 bits after the frame number; 44.1 kHz sample rate
    bytes.write((7 << 4) | 9);
    // High nibble is channels - 1 (independent channels); 8 selects 16-bit samples.
    bytes.write(((channels - 1) << 4) | 8);
    writeUtf8Number(bytes, frameNumber);
    // Block size code 7 stores count - 1 in 16 bits, e.g. 1024 becomes 0x03 0xFF.
    bytes.write((count - 1) >>> 8);
    bytes.write(count - 1);
    byte[] header = bytes.toByteArray();
    // The CRC-8 covers only the header bytes snapshotted just before this append.
    bytes.write(crc8(header));

    writeVerbatimSubframe(bytes, left, count);
    if (channels == 2) {
      writeVerbatimSubframe(bytes, right, count);
    }

    byte[] withoutFooter = bytes.toByteArray();
    // The CRC-16 covers the entire frame, header CRC included.
    int crc = crc16(withoutFooter);
    bytes.write(crc >>> 8);
    bytes.write(crc);
    return bytes.toByteArray();
  }

  private static void writeVerbatimSubframe(ByteArrayOutputStream output, short[] samples, int count) {
    // Subframe header with zero padding bit, verbatim type and no wasted bits.
    output.write(0x02);
    for (int index = 0; index < count; index++) {
      int sample = samples[index];
      // Big-endian; ByteArrayOutputStream keeps only the low 8 bits, so sign extension is
      // harmless.
      output.write(sample >>> 8);
      output.write(sample);
    }
  }

  private void writePage(byte[] packet, long granulePosition, int flags) throws IOException {
    // Lacing: n bytes need n/255 full segments plus a final shorter one, e.g. 510 bytes give 255,
    // 255, 0 and an empty packet gives a single 0.
    int segmentCount = (packet.length / 255) + 1;
    if (segmentCount > 255) {
      throw new IOException("Audio packet is too large for one Ogg page");
    }

    byte[] page = new byte[27 + segmentCount + packet.length];
    page[0] = 'O';
    page[1] = 'g';
    page[2] = 'g';
    page[3] = 'S';
    page[4] = 0;
    page[5] = (byte) flags;
    putLongLittleEndian(page, 6, granulePosition);
    putIntLittleEndian(page, 14, this.serial);
    putIntLittleEndian(page, 18, this.pageSequence++);
    page[26] = (byte) segmentCount;

    int remaining = packet.length;
    for (int index = 0; index < segmentCount; index++) {
      int length = Math.min(255, remaining);
      page[27 + index] = (byte) length;
      remaining -= length;
    }
    System.arraycopy(packet, 0, page, 27 + segmentCount, packet.length);
    // The checksum is computed while its field is still zero, then stored.
    putIntLittleEndian(page, 22, oggCrc(page));
    this.output.write(page);
  }

  private static void writeUtf8Number(ByteArrayOutputStream output, long value) {
    if (value < 0x80L) {
      output.write((int) value);
      return;
    }

    // FLAC's UTF-8-style coded number, e.g. 200 becomes 0xC3 0x88.
    int bytes = value < 0x800L ? 2 : value < 0x1_0000L ? 3 : value < 0x20_0000L ? 4 : 5;
    int[] encoded = new int[bytes];
    for (int index = bytes - 1; index > 0; index--) {
      encoded[index] = 0x80 | (int) (value & 0x3fL);
      value >>>= 6;
    }
    encoded[0] = ((0xff << (8 - bytes)) & 0xff) | (int) value;
    for (int current : encoded) {
      output.write(current);
    }
  }

  private static int crc8(byte[] bytes) {
    int crc = 0;
    for (byte value : bytes) {
      crc ^= value & 0xff;
      for (int bit = 0; bit < 8; bit++) {
        // Polynomial 0x07; bits shifted above bit 7 never reach the low byte, hence the final
        // mask.
        crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
      }
    }
    return crc & 0xff;
  }

  private static int crc16(byte[] bytes) {
    int crc = 0;
    for (byte value : bytes) {
      crc ^= (value & 0xff) << 8;
      for (int bit = 0; bit < 8; bit++) {
        // Polynomial 0x8005, same unmasked-shift approach as crc8.
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
      }
    }
    return crc & 0xffff;
  }

  private static int oggCrc(byte[] page) {
    int crc = 0;
    for (byte value : page) {
      crc ^= (value & 0xff) << 24;
      for (int bit = 0; bit < 8; bit++) {
        // Ogg's CRC-32: polynomial 0x04c11db7, initial 0, unreflected, no final XOR.
        crc = (crc & 0x8000_0000) != 0 ? (crc << 1) ^ 0x04c1_1db7 : crc << 1;
      }
    }
    return crc;
  }

  private static void writeUInt24(DataOutputStream output, int value) throws IOException {
    output.writeByte(value >>> 16);
    output.writeByte(value >>> 8);
    output.writeByte(value);
  }

  private static void writeIntLittleEndian(DataOutputStream output, int value) throws IOException {
    output.writeByte(value);
    output.writeByte(value >>> 8);
    output.writeByte(value >>> 16);
    output.writeByte(value >>> 24);
  }

  private static void putIntLittleEndian(byte[] output, int offset, int value) {
    for (int index = 0; index < 4; index++) {
      output[offset + index] = (byte) (value >>> (index * 8));
    }
  }

  private static void putLongLittleEndian(byte[] output, int offset, long value) {
    for (int index = 0; index < 8; index++) {
      output[offset + index] = (byte) (value >>> (index * 8));
    }
  }
}

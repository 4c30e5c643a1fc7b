package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.platform.NativeImage;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Container screen for the video splicer, holding timeline view state, disc audio playback for
 * timeline placements and cached waveform textures. Audio channels and textures are only touched
 * on the client thread.
 */
public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {
    private final SplicerMoviePlayer movie = new SplicerMoviePlayer();
    private double timelineMarkerDragPosition;
    private int trimEndFrame;
    private int timelineWindowMinutes = 4;
    private long timelineWindowStartNanos;

    private int audioListScroll;
    private SplicerMoviePlayer.DiscAudioPlacement draggedTimelineAudio;

    private long draggedTimelineAudioStartNanos;
    private long audioDragOffsetNanos;
    private float audioVolume = 1.0F;
    private SimpleSoundInstance previewDiscSound;

    private final Map<SplicerMoviePlayer.DiscAudioPlacement, DiscChannelPlayback> timelineDiscSounds =
            new IdentityHashMap<>();
    private final Map<ResourceLocation, CompletableFuture<RecordedOggFlacDecoder.DecodedAudio>>
            decodedDiscAudio = new ConcurrentHashMap<>();
    private long lastDiscTimelinePosition = -1L;

    private int clipListScroll;
    private final Map<ResourceLocation, WaveformTexture> waveformTextures = new HashMap<>();
    private final Set<ResourceLocation> pendingWaveforms = ConcurrentHashMap.newKeySet();
    private long selectedImageStartNanos;
    private long selectedImageEndNanos;
    private SplicerMoviePlayer.ImageOverlay draggedTimelineImage;
    private long imageDragOffsetNanos;

    private void setAudioListScroll(int requested) {
        setAudioListScroll(requested, availableAudioEntries());
    }

    private void setAudioListScroll(int requested, List<AudioListEntry> entries) {
        int maximum = maxAudioListScroll(entries);
        audioListScroll = Math.max(0, Math.min(maximum, requested));
    }

    private static int maxAudioListScroll(List<AudioListEntry> entries) {
        // Three rows are visible, so the scroll maximum is the count minus three and is 0 for
        // three entries or fewer.
        return Math.max(0, entries.size() - 3);
    }

    private void scrollAudioListTo(double mouseY) {
        int maximum = maxAudioListScroll(availableAudioEntries());
        if (maximum == 0) {
            audioListScroll = 0;
            return;
        }
        int travel = 47;
        // Maps the handle center over 47 px of travel to 0..maximum. With a maximum of 5, the
        // midpoint gives round(2.5)=3.
        double local = Math.max(0.0D, Math.min(travel, mouseY - topPos - 7.0D - 3.5D));
        audioListScroll = (int) Math.round(local / travel * maximum);
    }

    private void setDraggedTimelineAudioStart(double mouseX) {
        if (draggedTimelineAudio == null) {
            return;
        }
        // The offset keeps the grab point under the cursor. The start is clamped so the clip ends
        // inside the project, and a clip longer than the project pins to 0.
        long requested = timelineTimestampAt(mouseX) - audioDragOffsetNanos;
        long maximum = Math.max(0L, projectDurationNanos() - draggedTimelineAudio.durationNanos());
        draggedTimelineAudioStartNanos = Math.max(0L, Math.min(maximum, requested));
    }

    private void setDraggedTimelineImageStart(double mouseX) {
        if (draggedTimelineImage == null) {
            return;
        }
        // The duration is at least 1 ns and stays the same while dragging.
        long duration = Math.max(1L, selectedImageEndNanos - selectedImageStartNanos);
        long requested = timelineTimestampAt(mouseX) - imageDragOffsetNanos;
        long maximum = Math.max(0L, projectDurationNanos() - duration);
        long start = Math.max(0L, Math.min(maximum, requested));
        selectedImageStartNanos = start;
        selectedImageEndNanos = start + duration;
    }

    private void setAudioVolume(double mouseX) {
        int travel = 93;
        // Maps 93 px of travel to a volume from 0 to 1.
        double local = Math.max(0.0D, Math.min(travel, mouseX - leftPos - 207.0D - 3.5D));
        audioVolume = (float) (local / travel);
    }

    private void previewDisc(AudioListEntry audio) {
        // Only one preview plays at a time.
        if (previewDiscSound != null) {
            minecraft.getSoundManager().stop(previewDiscSound);
        }
        previewDiscSound = createDiscSound(audio.sound(), 1.0F);
        minecraft.getSoundManager().play(previewDiscSound);
    }

    private void syncTimelineDiscAudio() {
        if (movie.direction() != 1) {
            stopTimelineDiscAudio();
            return;
        }
        long position = movie.currentPositionNanos();
        // A backwards seek or a jump of more than 300 ms restarts every disc channel.
        if (lastDiscTimelinePosition >= 0L && (position < lastDiscTimelinePosition
                || position - lastDiscTimelinePosition > 300_000_000L)) {
            stopTimelineDiscAudio();
        }
        lastDiscTimelinePosition = position;
        List<SplicerMoviePlayer.DiscAudioPlacement> placements = movie.discAudioPlacements();
        // Iterates a copy because entries are removed inside the loop. A channel survives only
        // while its placement is still listed and the playhead is in its start-inclusive,
        // end-exclusive range.
        for (Map.Entry<SplicerMoviePlayer.DiscAudioPlacement, DiscChannelPlayback> entry
                : List.copyOf(timelineDiscSounds.entrySet())) {
            SplicerMoviePlayer.DiscAudioPlacement placement = entry.getKey();
            if (placements.contains(placement)
                    && position >= placement.startNanos() && position < placement.endNanos()) {
                continue;
            }
            entry.getValue().stop();
            timelineDiscSounds.remove(placement);
        }
        // Keys compare by identity, so each placement object gets its own channel.
        for (SplicerMoviePlayer.DiscAudioPlacement placement : placements) {
            if (position >= placement.startNanos()
                    && position < placement.endNanos()
                    && !timelineDiscSounds.containsKey(placement)) {
                DiscChannelPlayback playback = new DiscChannelPlayback(placement);
                timelineDiscSounds.put(placement, playback);
                playback.start();
            }
        }
    }

    private void stopTimelineDiscAudio() {
        for (DiscChannelPlayback sound : timelineDiscSounds.values()) {
            sound.stop();
        }
        timelineDiscSounds.clear();
        // Resetting the last position keeps the next sync from treating its first position as a
        // jump.
        lastDiscTimelinePosition = -1L;
    }

    private static SimpleSoundInstance createDiscSound(ResourceLocation sound, float volume) {
        // Non-looping, relative to the listener and unattenuated, so the preview sounds the same
        // wherever the player stands.
        return new SimpleSoundInstance(
                sound, SoundSource.RECORDS, volume, 1F, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true);
    }

    private CompletableFuture<RecordedOggFlacDecoder.DecodedAudio> discAudio(ResourceLocation soundEvent) {
        // One decode per sound event, shared by all placements. A null result is cached as well,
        // so a missing event is not looked up again.
        return decodedDiscAudio.computeIfAbsent(soundEvent, key -> {
            WeighedSoundEvents event = minecraft.getSoundManager().getSoundEvent(key);
            if (event == null) {
                return CompletableFuture.completedFuture(null);
            }
            // Seeding with the key's hash picks the same sound variant every time, the same choice
            // the waveform decoder makes.
            Sound sound = event.getSound(RandomSource.create(key.hashCode()));
            ResourceLocation path = sound.getPath();
            return CompletableFuture.supplyAsync(
                    () -> decodeDiscAudio(path), Util.nonCriticalIoPool());
        });
    }

    private RecordedOggFlacDecoder.DecodedAudio decodeDiscAudio(ResourceLocation path) {
        try (InputStream input = minecraft.getResourceManager().open(path);
                     JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            AudioFormat format = stream.getFormat();
            ByteBuffer source = stream.readAll()
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            // Output is always 16-bit little-endian interleaved, whatever the source byte order,
            // and an odd trailing byte is dropped. Any read or decode failure yields null.
            int samples = source.remaining() / 2;
            byte[] pcm = new byte[samples * 2];
            for (int sample = 0; sample < samples; sample++) {
                short value = source.getShort();
                pcm[sample * 2] = (byte) value;
                pcm[sample * 2 + 1] = (byte) (value >>> 8);
            }
            return new RecordedOggFlacDecoder.DecodedAudio(pcm, Math.max(1, format.getChannels()),
                    Math.max(1, Math.round(format.getSampleRate())));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * One streaming channel for a single timeline placement. The fields are volatile because they
     * are read and written from asynchronous callbacks.
     */
    private final class DiscChannelPlayback {
        private final SplicerMoviePlayer.DiscAudioPlacement placement;
        private volatile ChannelAccess.ChannelHandle channel;
        private volatile boolean stopped;

        private DiscChannelPlayback(SplicerMoviePlayer.DiscAudioPlacement placement) {
            this.placement = placement;
        }

        private void start() {
            // Decoding finishes off-thread and is handed back to the client thread. By then this
            // playback may have been stopped or replaced in the map, or playback may have left
            // forward mode, so each case drops the start.
            discAudio(placement.sound()).thenAccept(decoded -> minecraft.execute(() -> {
                if (decoded == null || stopped || timelineDiscSounds.get(placement) != this
                        || movie.direction() != 1) {
                    return;
                }
                ChannelAccess access = ProjectorAudioManager.channelAccess(minecraft);
                if (access == null) {
                    return;
                }
                access.createHandle(Library.Pool.STREAMING).thenAccept(handle -> {
                    if (handle == null) {
                        return;
                    }
                    // Channel creation is asynchronous too, so the same checks run again. A handle
                    // that is no longer wanted is stopped instead of left idle.
                    if (stopped || timelineDiscSounds.get(placement) != this
                            || movie.direction() != 1) {
                        handle.execute(Channel::stop);
                        return;
                    }
                    channel = handle;
                    long current = movie.currentPositionNanos();
                    // Offset into the decoded audio is the trim start plus how far the playhead is
                    // inside the placement. With a 2 s trim, a start at 10 s and the playhead at
                    // 11.5 s, elapsed is 3.5 s, which at 44100 Hz skips 154350 frames.
                    long elapsed = placement.trimStartNanos() + Math.max(0L, current - placement.startNanos());
                    int skipFrames = (int) Math.min(Integer.MAX_VALUE,
                            elapsed * decoded.sampleRate() / 1_000_000_000L);
                    DiscPcmAudioStream stream = new DiscPcmAudioStream(decoded, skipFrames, placement);
                    handle.execute(source -> {
                        source.setSelfPosition(Vec3.ZERO);
                        source.setRelative(true);
                        source.disableAttenuation();
                        source.setPitch(1F);
                        source.setLooping(false);
                        source.setVolume(placement.volume()
                                * minecraft.options.getSoundSourceVolume(SoundSource.RECORDS));
                        source.attachBufferStream(stream);
                        source.play();
                    });
                });
            }));
        }

        private void stop() {
            // Setting the flag first makes any start callback still pending discard its channel.
            stopped = true;
            ChannelAccess.ChannelHandle current = channel;
            channel = null;
            if (current != null && !current.isStopped()) {
                current.execute(Channel::stop);
            }
        }
    }

    /**
     * Streams the decoded PCM from the skip point to the trim end, applying linear fades measured
     * from the trim start.
     */
    private static final class DiscPcmAudioStream implements AudioStream {
        private final byte[] pcm;
        private final AudioFormat format;
        private final int frameSize;
        private final int trimStartFrame;
        private final int endPosition;
        private final int fadeInFrames;
        private final int fadeOutFrames;
        private int position;

        private DiscPcmAudioStream(RecordedOggFlacDecoder.DecodedAudio audio, int skipFrames, SplicerMoviePlayer.DiscAudioPlacement placement) {
            this.pcm = audio.pcm();
            this.frameSize = Math.max(1, audio.channels()) * 2;
            this.format = new AudioFormat(audio.sampleRate(), 16, Math.max(1, audio.channels()), true, false);
            this.trimStartFrame = (int) Math.min(Integer.MAX_VALUE,
                    placement.trimStartNanos() * audio.sampleRate() / 1_000_000_000L);
            int trimEndFrame = (int) Math.min(Integer.MAX_VALUE,
                    placement.trimEndNanos() * audio.sampleRate() / 1_000_000_000L);
            // The byte position is clamped to the buffer and aligned down to a whole frame. The
            // end position is never before it, so an empty range just ends the stream.
            long requested = Math.max(0L, (long) skipFrames * frameSize);
            this.position = (int) Math.min(pcm.length, requested);
            this.position -= this.position % frameSize;
            this.endPosition = (int) Math.min(pcm.length,
                    Math.max(position, (long) trimEndFrame * frameSize));
            int durationFrames = Math.max(1, trimEndFrame - trimStartFrame);
            // Fade lengths are in frames and capped at the trimmed length.
            this.fadeInFrames = Math.min(durationFrames, placement.fadeInSeconds() * audio.sampleRate());
            this.fadeOutFrames = Math.min(durationFrames, placement.fadeOutSeconds() * audio.sampleRate());
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public ByteBuffer read(int capacity) {
            // Reads are whole frames only. Returning null signals the end of the stream.
            int length = Math.min(Math.max(0, capacity), endPosition - position);
            length -= length % frameSize;
            if (length <= 0) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.allocateDirect(length);
            if (fadeInFrames == 0 && fadeOutFrames == 0) {
                buffer.put(pcm, position, length);
            } else {
                int frames = length / frameSize;
                int channels = frameSize / 2;
                // Fade-out counts from the trim start to the stream end, so the last frame gets
                // gain 0.
                int totalFrames = Math.max(1, endPosition / frameSize - trimStartFrame);
                int currentFrame = position / frameSize;
                for (int frame = 0; frame < frames; frame++) {
                    int localFrame = currentFrame + frame - trimStartFrame;
                    double gain = 1.0D;
                    // Linear gain. With a 44100-frame fade-in, local frame 11025 plays at 0.25.
                    // Where the fades overlap, the smaller gain wins.
                    if (fadeInFrames > 0 && localFrame < fadeInFrames) {
                        gain = Math.min(gain, localFrame / (double) fadeInFrames);
                    }
                    int remaining = totalFrames - 1 - localFrame;
                    if (fadeOutFrames > 0 && remaining < fadeOutFrames) {
                        gain = Math.min(gain, Math.max(0, remaining) / (double) fadeOutFrames);
                    }
                    for (int channel = 0; channel < channels; channel++) {
                        int offset = position + (frame * channels + channel) * 2;
                        // Rebuilds a signed 16-bit sample from little-endian bytes. The low byte
                        // is masked, and the high byte carries the sign.
                        int sample = (short) ((pcm[offset] & 0xFF) | (pcm[offset + 1] << 8));
                        int scaled = Math.max(-32768, Math.min(32767, (int) Math.round(sample * gain)));
                        buffer.put((byte) scaled);
                        buffer.put((byte) (scaled >>> 8));
                    }
                }
            }
            position += length;
            return buffer.flip();
        }

        @Override
        public void close() {
        }
    }

    private record WaveformTexture(
            ResourceLocation location,
            DynamicTexture texture,
            ResourceLocation invertedLocation,
            DynamicTexture invertedTexture,
            int width,
            int height) {
    }

    /**
     * Returns null until the texture is uploaded. The first call starts the decode.
     */
    private WaveformTexture waveformTexture(ResourceLocation soundEvent) {
        WaveformTexture texture = waveformTextures.get(soundEvent);
        if (texture == null) {
            requestWaveform(soundEvent);
        }
        return texture;
    }

    private void requestWaveform(ResourceLocation soundEvent) {
        // The pending set stops duplicate decodes. The entry is always removed when the decode
        // finishes, so a failed decode is retried on the next request.
        if (!pendingWaveforms.add(soundEvent)) {
            return;
        }
        WeighedSoundEvents event = minecraft.getSoundManager().getSoundEvent(soundEvent);
        if (event == null) {
            pendingWaveforms.remove(soundEvent);
            return;
        }
        Sound sound = event.getSound(RandomSource.create(soundEvent.hashCode()));
        ResourceLocation path = sound.getPath();
        CompletableFuture.supplyAsync(() -> decodeWaveform(path), Util.nonCriticalIoPool())
                .whenComplete((samples, error) -> minecraft.execute(() -> {
                    pendingWaveforms.remove(soundEvent);
                    if (error == null && samples != null) {
                        uploadWaveform(soundEvent, samples);
                    }
                }));
    }

    private float[] decodeWaveform(ResourceLocation soundPath) {
        try (InputStream input = minecraft.getResourceManager().open(soundPath);
                     JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            AudioFormat format = stream.getFormat();
            ByteBuffer pcm = stream.readAll()
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            int channels = Math.max(1, format.getChannels());
            int frameBytes = channels * Short.BYTES;
            int frames = pcm.remaining() / frameBytes;
            if (frames <= 0) {
                return null;
            }
            // Peak amplitude per column, sampling at most about 131072 frames.
            float[] result = new float[256];
            int stride = Math.max(1, frames / 131072);
            int base = pcm.position();
            for (int frame = 0; frame < frames; frame += stride) {
                int column = Math.min(255, (int) ((long) frame * 256 / frames));
                int peak = 0;
                for (int channel = 0; channel < channels; channel++) {
                    int index = base + (frame * channels + channel) * Short.BYTES;
                    peak = Math.max(peak, Math.abs(pcm.getShort(index)));
                }
                // Dividing by 32768 maps a full-scale peak, including the value -32768, to 1.0.
                result[column] = Math.max(result[column], peak / 32768.0F);
            }
            return result;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private void uploadWaveform(ResourceLocation soundEvent, float[] samples) {
        // The previous textures are released before new ones are registered under the same key.
        WaveformTexture old = waveformTextures.remove(soundEvent);
        if (old != null) {
            minecraft.getTextureManager().release(old.location());
            minecraft.getTextureManager().release(old.invertedLocation());
        }
        NativeImage image = createWaveformImage(samples, false);
        NativeImage invertedImage = createWaveformImage(samples, true);
        DynamicTexture dynamic = new DynamicTexture(image);
        dynamic.setFilter(false, false);
        DynamicTexture invertedDynamic = new DynamicTexture(invertedImage);
        invertedDynamic.setFilter(false, false);
        String key = Integer.toUnsignedString(soundEvent.hashCode());
        ResourceLocation location = minecraft.getTextureManager().register(
                "filmcraft_splicer_waveform_" + key, dynamic);
        ResourceLocation invertedLocation = minecraft.getTextureManager().register(
                "filmcraft_splicer_waveform_inverted_" + key, invertedDynamic);
        waveformTextures.put(soundEvent, new WaveformTexture(location, dynamic,
                invertedLocation, invertedDynamic, 256, 7));
    }

    private static NativeImage createWaveformImage(float[] samples, boolean inverted) {
        NativeImage image = new NativeImage(256, 7, false);
        // The inverted variant swaps foreground and background.
        int white = inverted ? 0xFF000000 : 0xFFFFFFFF;
        int black = inverted ? 0xFFFFFFFF : 0xFF000000;
        // The image is 7 rows high with its center at row 3. A peak of 0.5 gives half height
        // round(1.5)=2, filling rows 1 to 5. Silence still draws the center pixel, and 1.0 fills
        // the column.
        int center = 3;
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 7; y++) {
                image.setPixelRGBA(x, y, white);
            }
            int halfHeight = Math.max(0, Math.round(samples[x] * center));
            for (int y = center - halfHeight; y <= center + halfHeight; y++) {
                image.setPixelRGBA(x, y, black);
            }
        }
        return image;
    }

    private void scrollClipsTo(double mouseY) {
        int maxScroll = maxClipScroll(movie.sourceMarkers());
        if (maxScroll == 0) {
            clipListScroll = 0;
            return;
        }
        int sliderTravel = 125;
        // Same mapping as the audio list, over 125 px of travel.
        double local = mouseY - topPos - 5.0D - 3.5D;
        double progress = Math.max(0.0D, Math.min(1.0D, local / sliderTravel));
        setClipScroll((int) Math.round(progress * maxScroll));
    }

    private void setClipScroll(int scroll) {
        clipListScroll = Math.max(0, Math.min(maxClipScroll(movie.sourceMarkers()), scroll));
    }

    private static int maxClipScroll(List<SplicerMoviePlayer.ClipMarker> clips) {
        return Math.max(0, clips.size() - 3);
    }

    private double timelineProgress(double mouseX) {
        return timelineTimestampAt(mouseX) / (double) projectDurationNanos();
    }

    private long dragTimestamp() {
        // Capped at the last nanosecond so the timestamp never equals the duration.
        return Math.min(projectDurationNanos() - 1L, (long) Math.floor(timelineMarkerDragPosition * projectDurationNanos()));
    }

    private int timelineX(long nanos) {
        // The track starts at local x 201 and is 110 px wide. In a 4-minute window, a point 2
        // minutes past the start lands at x 256.
        return 201 + (int) Math.round(
                (double) (nanos - timelineWindowStartNanos) / timelineWindowDurationNanos()
                        * 110.0D);
    }

    private long timelineTimestampAt(double mouseX) {
        return timelineTimestampForLocalX(mouseX - leftPos);
    }

    private long timelineTimestampForLocalX(double localX) {
        // The pixel is clamped to the track and the result to [0, duration - 1].
        double pixel = Math.max(0.0D, Math.min(110.0D, localX - 201.0D));
        long timestamp = timelineWindowStartNanos
                + (long) Math.floor(pixel / 110.0D * timelineWindowDurationNanos());
        return Math.max(0L, Math.min(projectDurationNanos() - 1L, timestamp));
    }

    private long timelineWindowDurationNanos() {
        // Never longer than the project. The default 4 minutes is 240,000,000,000 ns.
        return Math.min(projectDurationNanos(), timelineWindowMinutes * 60_000_000_000L);
    }

    private long timelineWindowEndNanos() {
        return Math.min(projectDurationNanos(), timelineWindowStartNanos + timelineWindowDurationNanos());
    }

    private boolean timelinePointVisible(long nanos) {
        // Both window ends are inclusive.
        return nanos >= timelineWindowStartNanos && nanos <= timelineWindowEndNanos();
    }

    private TimelineClipBounds timelineClipBounds(long startNanos, long endNanos) {
        long clippedStart = Math.max(startNanos, timelineWindowStartNanos);
        long clippedEnd = Math.min(endNanos, timelineWindowEndNanos());
        // Null when the span is entirely outside the window.
        if (clippedEnd <= clippedStart) {
            return null;
        }
        double pixelsPerNano = 111.0D / timelineWindowDurationNanos();
        // Floor on the left and ceil on the right cover partial pixels. The bounds are then
        // clamped to 201..312 with a width of at least 1.
        int left = 201 + (int) Math.floor((clippedStart - timelineWindowStartNanos) * pixelsPerNano);
        int right = 201 + (int) Math.ceil((clippedEnd - timelineWindowStartNanos) * pixelsPerNano);
        int contentRight = 312;
        left = Math.max(201, Math.min(contentRight - 1, left));
        right = Math.max(left + 1, Math.min(contentRight, right));
        return new TimelineClipBounds(left, right - left);
    }

    private record TimelineClipBounds(int left, int width) {}

    private record AudioListEntry(int slot, ItemStack stack, ResourceLocation item,
            ResourceLocation sound, Component name, long durationNanos) {}
}

/*
 * Converts mono voice chat samples into interleaved stereo and submits them to the loopback
 * output. Voice with a Vec3 position is panned and attenuated by positionalGain relative to the
 * capture listener, while other voice uses the given volume on both channels. The local microphone
 * is placed at the player's eye, using a hearing range read by reflection from the voice chat
 * client and then cached.
 */
package com.melmetec.filmcraft.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class SimpleVoiceChatCapture {
    /**
     * A 48-block range is used until a lookup succeeds; the fields are volatile so a value written
     * on one thread is seen on others.
     */
    private static volatile float microphoneDistance = 48F;
    private static volatile boolean distanceResolved;
    private static volatile long nextDistanceLookup;

    private SimpleVoiceChatCapture() {
    }

    public static void accept(Object source,
                              short[] monoSamples,
                              float volume,
                              Object audioPosition,
                              float originalDistance,
                              int sampleRate) {
        // Null or empty input produces no audio.
        if (monoSamples == null || monoSamples.length == 0) {
            return;
        }
        short[] samples;
        // Only a Vec3 position is panned, after SableCameraCompatibility maps it to a world
        // position.
        if (audioPosition instanceof Vec3 originalPosition) {
            Minecraft minecraft = Minecraft.getInstance();
            Vec3 physicalPosition = SableCameraCompatibility.worldPosition(
                    minecraft.level, originalPosition, 1F);
            samples = convertPositional(originalDistance, physicalPosition, monoSamples, volume);
        } else {
            samples = toStereo(monoSamples, volume, volume);
        }
        OpenAlLoopbackOutput.submitVoiceChatAudio(source, samples, sampleRate);
    }

    public static void acceptMicrophone(Object source, short[] monoSamples, int sampleRate) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || monoSamples == null || monoSamples.length == 0) {
            return;
        }
        Vec3 physicalEyePosition = SableCameraCompatibility.entityEyePosition(
                minecraft.player, 1F);
        short[] converted = convertPositional(
                microphoneDistance(), physicalEyePosition, monoSamples, 1F);
        OpenAlLoopbackOutput.submitVoiceChatAudio(source, converted, sampleRate);
    }

    private static short[] convertPositional(float originalDistance,
                                             Vec3 physicalPosition,
                                             short[] samples,
                                             float volume) {
        OpenAlLoopbackOutput.CaptureListener listener =
                OpenAlLoopbackOutput.captureListener();
        // With no capture listener, the samples are copied to both channels at the given volume.
        if (listener == null) {
            return toStereo(samples, volume, volume);
        }
        // Ranges below 1 are raised to 1; gains[0] drives the left channel and gains[1] the right.
        float[] gains = OpenAlLoopbackOutput.positionalGain(
                physicalPosition,
                listener.position(),
                listener.yaw(),
                Math.max(1F, originalDistance),
                volume);
        return toStereo(samples, gains[0], gains[1]);
    }

    /**
     * Writes left then right for each sample, doubling the length: mono {1000} with gains 0.5 and
     * 2 gives {500, 2000}.
     */
    private static short[] toStereo(short[] mono, float leftGain, float rightGain) {
        short[] stereo = new short[mono.length * 2];
        for (int index = 0; index < mono.length; index++) {
            stereo[index * 2] = clamp(Math.round(mono[index] * leftGain));
            stereo[index * 2 + 1] = clamp(Math.round(mono[index] * rightGain));
        }
        return stereo;
    }

    /**
     * Saturates rather than wrapping: 30000 × 1.5 = 45000 becomes 32767.
     */
    private static short clamp(int value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }

    private static float microphoneDistance() {
        // Lookups are attempted at most once per second until one succeeds, after which the cached
        // range is returned with no more reflection.
        if (!distanceResolved && System.nanoTime() >= nextDistanceLookup) {
            nextDistanceLookup = System.nanoTime() + 1_000_000_000L;
            try {
                Class<?> managerType = Class.forName(
                        "de.maxhenkel.voicechat.voice.client.ClientManager");
                Object client = managerType.getMethod("getClient").invoke(null);
                // With no client or connection yet, the cached range is kept and a retry happens
                // after the one-second wait.
                if (client == null) {
                    return microphoneDistance;
                }
                Object connection = client.getClass().getMethod("getConnection").invoke(client);
                if (connection == null) {
                    return microphoneDistance;
                }
                Object data = connection.getClass().getMethod("getData").invoke(connection);
                double configured = (double) data.getClass()
                        .getMethod("getVoiceChatDistance").invoke(data);
                // A configured range below 1 is stored as 1.
                microphoneDistance = (float) Math.max(1D, configured);
                distanceResolved = true;
            } catch (ReflectiveOperationException ignored) {
                // Keeps the last known distance and retries on a later lookup.
            }
        }
        return microphoneDistance;
    }
}

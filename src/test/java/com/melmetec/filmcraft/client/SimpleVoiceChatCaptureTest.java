/*
 * Checks that voice chat audio reaches a take's audio file when it is the player's own microphone
 * or a speaker near the player, and stays out when the speaker is far away. The test re-runs
 * voiceCapture inside the game with mixins loaded and records three voice-only clips into one reel
 * folder. Each clip sends the same sine wave five times through one voice path, and the loudest
 * decoded sample is compared with fixed thresholds.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;

import de.maxhenkel.voicechat.voice.client.MicThread;
import de.maxhenkel.voicechat.voice.client.speaker.ALSpeakerBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SimpleVoiceChatCaptureTest {
    @Test
    void ownAndNearbyVoiceLandInATakesAudioAndVoiceOutOfRangeDoesNot() throws Throwable {
        TestGame.minecraft();
        // Runs voiceCapture by name in the mixin-enabled game.
        Media.inMixinGame(SimpleVoiceChatCaptureTest.class, "voiceCapture");
    }

    /** In the game with the mixins: the voice chat's stand-in classes carry the voice mixins, called as the voice chat calls them. */
    static void voiceCapture() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        minecraft.getSoundManager();
        // Voice capture depends on the sound engine relaying through the OpenAL loopback, so the
        // test checks that first.
        assertTrue(OpenAlLoopbackOutput.isActive(), "the sound engine relays through the OpenAL loopback");
        Path folder = RecordingStorage.reelFolder(minecraft, UUID.randomUUID(), Reels.film(UUID.randomUUID()));
        Vec3 eye = minecraft.player.getEyePosition(1F);
        // 100 ms of 48 kHz mono per packet.
        short[] voice = new short[4800];
        // A sine wave with an amplitude of 12000, so a captured voice peaks near that value and
        // silence stays near 0.
        for (int i = 0; i < voice.length; i++) voice[i] = (short) (12000 * Math.sin(i * 0.06));
        MicThread mic = new MicThread();
        ALSpeakerBase speaker = new ALSpeakerBase(48_000);
        // Own voice goes through the microphone path into clip 1.
        int own = loudest(minecraft, folder, 1, () -> mic.sendAudioPacket(voice, false));
        // Near voice comes from 4 blocks above the player's eyes, inside the 48-block range passed
        // to the speaker, and is saved as clip 2.
        int near = loudest(minecraft, folder, 2, () -> speaker.writeSync(voice, 1F, eye.add(0, 4, 0), "voice", 48F));
        // Far voice comes from 60 blocks above the eyes, beyond that range, and is saved as clip
        // 3.
        int far = loudest(minecraft, folder, 3, () -> speaker.writeSync(voice, 1F, eye.add(0, 60, 0), "voice", 48F));
        // Both captured voices must peak above 10000, and the distant one must stay below 100.
        assertTrue(own > 10000 && near > 10000 && far < 100, "own " + own + ", near " + near + ", far " + far);
    }

    /** The loudest sample of a voice-only take listening at the player's eye, during which the voice is sent five times. */
    private static int loudest(Minecraft minecraft, Path folder, int clip, Runnable packet) throws Exception {
        // Starts a recorder for this clip number in the shared folder.
        AudioClipRecorder recorder = AudioClipRecorder.start(minecraft, folder, clip, true, true);
        // The capture listens from the player's eye position.
        OpenAlLoopbackOutput.setCaptureListener(minecraft.player.getEyePosition(1F), 0F);
        for (int i = 0; i < 5; i++) {
            packet.run();
            // Sending each 100 ms packet every 100 ms keeps the voice continuous for about half a
            // second.
            Thread.sleep(100);
        }
        // The extra 200 ms lets the last packet play out before the take ends.
        Thread.sleep(200);
        // Any failure while the clip is finished is rethrown as an AssertionError.
        recorder.finishAsync(1.0, exception -> { throw new AssertionError(exception); });
        Path ogg = folder.resolve("audio/" + clip + ".ogg");
        Reels.until(10, () -> Files.isRegularFile(ogg));
        // The decoded PCM is read as 16-bit little-endian samples.
        ByteBuffer pcm = ByteBuffer.wrap(RecordedOggFlacDecoder.decode(ogg).pcm()).order(ByteOrder.LITTLE_ENDIAN);
        int loudest = 0;
        while (pcm.remaining() >= 2) loudest = Math.max(loudest, Math.abs(pcm.getShort()));
        return loudest;
    }
}

package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class SimpleVoiceChatCaptureTest {
    @Test
    void voiceFromTheSpeakerHookIsMixedIntoTheRunningAudioCapture() throws Throwable {
        TestGame.minecraft();
        Media.inMixinGame(SimpleVoiceChatCaptureTest.class, "voiceCapture");
    }

    /** In the game with the mixins: the sound relay (LibraryMixin) runs; the voice-chat mod is absent, so its hook is called as its mixin would. */
    static void voiceCapture() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        minecraft.getSoundManager();
        assertTrue(OpenAlLoopbackOutput.isActive(), "the sound engine relays through the OpenAL loopback");
        UUID reel = UUID.randomUUID();
        Path folder = RecordingStorage.reelFolder(minecraft, reel, Reels.film(reel));
        AudioClipRecorder recorder = AudioClipRecorder.start(minecraft, folder, 1, true, false);
        short[] voice = new short[4800];
        for (int i = 0; i < voice.length; i++) voice[i] = (short) (12000 * Math.sin(i * 0.06));
        Object speaker = new Object();
        // What the voice-chat speaker mixin hands over: 100 ms of 48 kHz mono, ten packets in a row.
        for (int packet = 0; packet < 10; packet++) {
            SimpleVoiceChatCapture.accept(speaker, voice, 1.0F, null, 48.0F, 48_000);
            Thread.sleep(100);
        }
        Thread.sleep(200);
        recorder.finishAsync(1.5, exception -> { throw new AssertionError(exception); });
        Path ogg = folder.resolve("audio/1.ogg");
        Reels.until(10, () -> Files.isRegularFile(ogg));
        RecordedOggFlacDecoder.DecodedAudio audio = RecordedOggFlacDecoder.decode(ogg);
        int peak = 0;
        for (int i = 0; i + 1 < audio.pcm().length; i += 2) peak = Math.max(peak, Math.abs((short) ((audio.pcm()[i] & 0xFF) | audio.pcm()[i + 1] << 8)));
        assertTrue(peak > 10000, "peak " + peak);
    }
}

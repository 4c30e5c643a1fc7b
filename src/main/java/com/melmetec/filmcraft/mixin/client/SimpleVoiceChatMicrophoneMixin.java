/*
 * Hands each outgoing microphone buffer from Simple Voice Chat's MicThread to
 * SimpleVoiceChatCapture before sendAudioPacket runs. With @Pseudo and require = 0, the game still
 * loads when that class or method is absent, and the hook then never fires.
 */
package com.melmetec.filmcraft.mixin.client;

import com.melmetec.filmcraft.client.SimpleVoiceChatCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "de.maxhenkel.voicechat.voice.client.MicThread", remap = false)
abstract class SimpleVoiceChatMicrophoneMixin {
    /**
     * The rate here is a fixed constant, unlike the speaker hook, which reads its rate from the
     * target instance.
     */
    private static final int VOICE_CHAT_SAMPLE_RATE = 48_000;

    @Inject(method = "sendAudioPacket([SZ)V", at = @At("HEAD"), require = 0)
    private void filmcraft$captureOwnVoice(short[] samples, boolean whispering, CallbackInfo callback) {
        SimpleVoiceChatCapture.acceptMicrophone(this, samples, VOICE_CHAT_SAMPLE_RATE);
    }
}

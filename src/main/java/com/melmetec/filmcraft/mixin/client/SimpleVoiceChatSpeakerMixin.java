/*
 * Copies each buffer that Simple Voice Chat's OpenAL speaker writes to SimpleVoiceChatCapture,
 * along with its volume, position, distance and the speaker's own sample rate. The hook sits at
 * the head of writeSync, so it sees the samples before the speaker handles them, and require = 0
 * means a missing method does not fail the load.
 */
package com.melmetec.filmcraft.mixin.client;

import com.melmetec.filmcraft.client.SimpleVoiceChatCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "de.maxhenkel.voicechat.voice.client.speaker.ALSpeakerBase", remap = false)
abstract class SimpleVoiceChatSpeakerMixin {
    /**
     * This is read from the target instance, so each speaker reports its own rate.
     */
    @Shadow
    protected int sampleRate;

    @Inject(method = "writeSync([SFLnet/minecraft/world/phys/Vec3;Ljava/lang/String;F)V",
            at = @At("HEAD"), require = 0)
    private void filmcraft$captureVoice(short[] samples, float volume, @Coerce Object position,
                                        String category, float distance, CallbackInfo callback) {
        SimpleVoiceChatCapture.accept(this, samples, volume, position, distance, this.sampleRate);
    }
}

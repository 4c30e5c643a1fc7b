/*
 * Sends the game's OpenAL output through an ALC_SOFT_loopback device when one can be set up, and
 * otherwise keeps the normal device path. In Library.init the device-open call is redirected:
 * after the extension check and OpenAlLoopbackOutput.prepare succeed, a loopback device is opened
 * and kept only if it supports 44100 Hz stereo 16-bit output, and filmcraft$loopback records the
 * outcome. The context-creation redirect reads that flag to pick matching loopback attributes, the
 * end of init hands the device to OpenAlLoopbackOutput.start, and cleanup calls stop before its
 * own work.
 */
package com.melmetec.filmcraft.mixin.client;

import com.mojang.blaze3d.audio.Library;
import com.melmetec.filmcraft.client.OpenAlLoopbackOutput;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Library.class)
abstract class LibraryMixin {
    @Shadow private long currentDevice;
    @Unique private boolean filmcraft$loopback;

    /**
     * Mixin replaces this body with a call to the real openDeviceOrFallback, so the throw runs
     * only if the mixin is not applied.
     */
    @Invoker("openDeviceOrFallback")
    private static long filmcraft$openNormalDevice(String deviceSpecifier) {
        throw new AssertionError();
    }

    @Redirect(method = "init", at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/audio/Library;openDeviceOrFallback(Ljava/lang/String;)J"))
    private long filmcraft$openLoopbackDevice(String deviceSpecifier) {
        // Reset before any early return so a loopback result from an earlier init cannot reach the
        // context redirect on a fallback path.
        this.filmcraft$loopback = false;
        // Queried with a null device, so it checks for the extension before any device is opened.
        if (!ALC10.alcIsExtensionPresent(0L, "ALC_SOFT_loopback")) {
            return filmcraft$openNormalDevice(deviceSpecifier);
        }
        // If preparation for the requested device fails, no loopback device is attempted and the
        // normal open path is used.
        if (!OpenAlLoopbackOutput.prepare(deviceSpecifier)) {
            return filmcraft$openNormalDevice(deviceSpecifier);
        }
        long device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
        // The format is checked before the flag is set, since the context redirect relies on
        // exactly this rate, channel layout and sample type.
        if (device != 0L && SOFTLoopback.alcIsRenderFormatSupportedSOFT(
                device, 44_100, SOFTLoopback.ALC_STEREO_SOFT, SOFTLoopback.ALC_SHORT_SOFT)) {
            this.filmcraft$loopback = true;
            return device;
        }
        if (device != 0L) {
            // On failure the device is closed and the prepared device released. The flag stays
            // false, so the context uses the original attributes.
            ALC10.alcCloseDevice(device);
        }
        OpenAlLoopbackOutput.abandonPreparedDevice();
        return filmcraft$openNormalDevice(deviceSpecifier);
    }

    @Redirect(method = "init", at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/openal/ALC10;alcCreateContext(JLjava/nio/IntBuffer;)J"))
    private long filmcraft$createLoopbackContext(long device, IntBuffer originalAttributes) {
        if (!this.filmcraft$loopback) {
            return ALC10.alcCreateContext(device, originalAttributes);
        }
        // Key-value attribute pairs ended by 0, requesting the same stereo 16-bit 44100 Hz format
        // checked when the device was opened.
        return ALC10.alcCreateContext(device, new int[] {
                SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
                SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT,
                ALC10.ALC_FREQUENCY, 44_100, 0
        });
    }

    @Inject(method = "init", at = @At("RETURN"))
    private void filmcraft$startLoopbackOutput(
            String deviceSpecifier, boolean directionalAudio, CallbackInfo callback) {
        if (this.filmcraft$loopback) {
            // At return, currentDevice holds the handle returned by the open redirect, which is
            // the loopback device when the flag is set.
            OpenAlLoopbackOutput.start(this.currentDevice);
        }
    }

    @Inject(method = "cleanup", at = @At("HEAD"))
    private void filmcraft$stopLoopbackOutput(CallbackInfo callback) {
        // Injected at the head so the loopback output is stopped before the rest of cleanup runs.
        if (this.filmcraft$loopback) {
            OpenAlLoopbackOutput.stop();
        }
    }
}

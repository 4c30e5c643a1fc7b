// Stand-in for Simple Voice Chat's ALSpeakerBase (optional mod): a speaker of one sample rate whose writeSync takes another player's voice; it plays nothing here.
package de.maxhenkel.voicechat.voice.client.speaker;

import net.minecraft.world.phys.Vec3;

public class ALSpeakerBase {
    protected int sampleRate;

    public ALSpeakerBase(int sampleRate) { this.sampleRate = sampleRate; }

    public void writeSync(short[] data, float volume, Vec3 position, String category, float maxDistance) {}
}

// Stand-in for Minecraft's SoundEventListener: told about every sound the engine starts.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public interface SoundEventListener {
    void onPlaySound(SoundInstance sound, WeighedSoundEvents accessor, float range);
}

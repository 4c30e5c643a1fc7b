// Stand-in for Minecraft's WeighedSoundEvents: the sound files of one sound event, picked by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();

    /**
     * Only plain sounds are held here, while the game also holds nested sound events and picks
     * again inside them.
     */
    public Sound getSound(RandomSource random) {
        int total = 0;
        for (Sound sound : this.list) {
            total += sound.getWeight();
        }
        if (total <= 0) {
            return SoundManager.EMPTY_SOUND;
        }
        int pick = random.nextInt(total);
        for (Sound sound : this.list) {
            pick -= sound.getWeight();
            if (pick < 0) {
                return sound;
            }
        }
        return SoundManager.EMPTY_SOUND;
    }

    public void addSound(Sound sound) {
        this.list.add(sound);
    }
}

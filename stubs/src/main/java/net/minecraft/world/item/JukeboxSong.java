// Stand-in for Minecraft's JukeboxSong: a music disc's song; the vanilla discs the stand-in knows map to their songs by item.
package net.minecraft.world.item;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.resources.ResourceLocation;

public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds, int comparatorOutput) {
    private static final Map<Item, Holder<JukeboxSong>> BY_DISC = Map.of(
            Items.MUSIC_DISC_CAT, song("cat", "C418 - cat", 185.0F, 2),
            Items.MUSIC_DISC_13, song("13", "C418 - 13", 178.0F, 1));

    private static Holder<JukeboxSong> song(String name, String description, float seconds, int comparator) {
        SoundEvent sound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music_disc." + name));
        return Holder.direct(new JukeboxSong(Holder.direct(sound), Component.literal(description), seconds, comparator));
    }

    public static Optional<Holder<JukeboxSong>> fromStack(HolderLookup.Provider registries, ItemStack stack) {
        // Ignores the registries and knows only the two discs above; Minecraft resolves the
        // stack's jukebox-playable component instead.
        return Optional.ofNullable(BY_DISC.get(stack.getItem()));
    }
}

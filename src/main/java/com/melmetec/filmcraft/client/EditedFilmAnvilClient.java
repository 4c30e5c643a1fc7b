/*
 * When a player takes an anvil result on the client whose output EditedFilmAnvilCombination
 * recognises as an edit request, it passes that output to SplicerFinalRenderService for combining.
 */
package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.content.EditedFilmAnvilCombination;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

public final class EditedFilmAnvilClient {
    private EditedFilmAnvilClient() {
    }

    @SubscribeEvent
    public static void onAnvilResultTaken(AnvilRepairEvent event) {
        if (event.getEntity().level().isClientSide
                && !EditedFilmAnvilCombination.request(event.getOutput()).isEmpty()) {
            SplicerFinalRenderService.combineAnvilOutput(event.getOutput());
        }
    }
}

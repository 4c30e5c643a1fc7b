/*
 * Checks that a shutter button links only to a camera stand that carries a camera. The test sends
 * the link packet as if it came from the client and ticks once so the server handles it. It then
 * reads the link stored on the button stack and the chat messages the player received.
 */
package com.melmetec.filmcraft.content.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.network.LinkShutterButtonPayload;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ShutterButtonItemTest {
    @Test
    void linksToACameraStandOnlyWhenItHoldsACamera() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack remote = new ItemStack(FilmcraftItems.SHUTTER_BUTTON.get());
        player.getInventory().setItem(0, remote);
        CameraStandEntity stand = new CameraStandEntity(Exposure.EntityTypes.CAMERA_STAND.get(), player.level());
        stand.setPos(player.position());
        player.level().addFreshEntity(stand);
        try {
            // Messages already sent to this player are counted, so only the two produced by the
            // link attempts are compared below.
            int before = TestGame.messages(player).size();
            // The stand has no camera yet, so the attempt is refused and the stack keeps no link.
            NetworkRegistry.receiveFromClient(player, new LinkShutterButtonPayload(false, stand.getId()));
            TestGame.tick(1);
            assertTrue(ShutterButtonItem.getLink(remote).isEmpty());

            stand.setCamera(new ItemStack(FilmcraftItems.FILM_CAMERA.get()));
            NetworkRegistry.receiveFromClient(player, new LinkShutterButtonPayload(false, stand.getId()));
            TestGame.tick(1);
            // The expected link names the stand by its UUID rather than its network id, together
            // with the level's dimension.
            assertEquals(new ShutterButtonItem.TargetLink(stand.getUUID(), player.level().dimension().location(), false),
                    ShutterButtonItem.getLink(remote).orElseThrow());
            assertEquals(List.of("That target has no camera to link.", "Linked to camera on tripod."),
                    TestGame.messages(player).subList(before, before + 2));
        } finally {
            // The stand is discarded even when an assertion fails, so it does not stay in the
            // level after the test.
            stand.discard();
        }
    }
}

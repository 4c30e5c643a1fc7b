/*
 * Checks that a second player's camera state, sent to the server as that player's payloads,
 * reaches this client and ends when that player leaves. The test adds a server-side player three
 * blocks away, feeds the server the viewfinder, progress and sound payloads as if from that
 * player's client, and ticks. It then checks the client's copy of that player for the handheld
 * viewfinder pose and for a looping camera sound at its eyes. After the player is removed, both
 * must be gone.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftSounds;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.network.RecordProgressPayload;
import com.melmetec.filmcraft.network.RecordingSoundRequestPayload;
import com.melmetec.filmcraft.network.ViewfinderPoseRequestPayload;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class RemoteCameraStateTest {
    @Test
    void anotherPlayersRecordingSoundAndViewfinderPoseFollowTheServerUntilItLeaves() {
        Minecraft minecraft = TestGame.minecraft();
        ServerPlayer me = TestGame.freshPlayer();
        UUID reel = UUID.randomUUID();
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        ((FilmCameraItem) camera.getItem()).setLoadedFilm(camera, Reels.film(reel));
        // The second player is made directly on the server and placed three blocks from the local
        // player, so this client tracks it.
        ServerPlayer other = new ServerPlayer(TestGame.server(), TestGame.level(), new GameProfile(UUID.randomUUID(), "Filmer"));
        other.setPos(me.getX() + 3, me.getY(), me.getZ());
        TestGame.server().getPlayerList().placeNewPlayer(other);
        other.setItemInHand(InteractionHand.MAIN_HAND, camera);
        // The other player's client opens its viewfinder and starts a handheld recording.
        NetworkRegistry.receiveFromClient(other, new ViewfinderPoseRequestPayload(true));
        NetworkRegistry.receiveFromClient(other, new RecordProgressPayload(reel, 0, -1));
        NetworkRegistry.receiveFromClient(other, new RecordingSoundRequestPayload(true, -1));
        TestGame.tick(2);
        // The client-side entity with the other player's UUID is the one whose pose and sound are
        // checked.
        Player remote = minecraft.level.players().stream().filter(p -> p.getUUID().equals(other.getUUID())).findFirst().orElseThrow();
        assertTrue(CameraClientControls.shouldUseHandheldViewfinderPose(remote));
        ItemStack held = remote.getMainHandItem();
        ResourceLocation pose = ResourceLocation.fromNamespaceAndPath("filmcraft", "viewfinder_pose");
        // The "viewfinder_pose" item property reads 1.0 while that player's viewfinder is open.
        assertEquals(1.0F, ItemProperties.getProperty(held, pose).call(held, minecraft.level, remote, 0));
        SoundInstance sound = minecraft.getSoundManager().playedSounds().stream()
                .filter(s -> s.getLocation().equals(FilmcraftSounds.CAMERA_SHOOTING.get().getLocation())).toList().getLast();
        assertTrue(minecraft.getSoundManager().isActive(sound));
        assertEquals(1.0F, sound.getVolume());
        // The sound's height matches the client entity's eye height, within 1e-6.
        assertEquals(remote.getEyeY(), sound.getY(), 1e-6, "the sound follows the filmer's eyes");
        // Removing the player from the server must end both the pose and the sound on this client.
        TestGame.server().getPlayerList().remove(other);
        TestGame.tick(2);
        assertFalse(CameraClientControls.shouldUseHandheldViewfinderPose(remote));
        assertFalse(minecraft.getSoundManager().isActive(sound));
    }
}

/*
 * Checks three client-side behaviours of the film camera, played through a scripted player. The
 * first is the attachments screen: its tooltip, its item list and the texture drawn over
 * Exposure's own attachments screen. The second is the player-renderer layer, which draws the
 * camera at the head only while the viewfinder is open. The third is an anvil join of two
 * finalized edited reels, whose combined folder this client builds. Input goes through CameraPlay
 * and TestGame ticks, so client state follows server changes only after the ticks waited.
 * closeEverything resets the viewfinder, screen and player after each test.
 */
package com.melmetec.filmcraft.client;

import static com.melmetec.filmcraft.client.CameraPlay.camera;
import static com.melmetec.filmcraft.client.CameraPlay.click;
import static com.melmetec.filmcraft.client.CameraPlay.hold;
import static com.melmetec.filmcraft.client.CameraPlay.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.EditedFilmAnvilCombination;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.mortuusars.exposure.client.gui.screen.ItemListScreen;
import io.github.mortuusars.exposure.client.gui.screen.camera.CameraAttachmentsScreen;
import io.github.mortuusars.exposure.world.inventory.AbstractCameraAttachmentsMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CameraScreensAndLayerTest {
    @AfterEach
    void closeEverything() {
        // Returns early when no game was ever launched, since every step below needs the client.
        if (Launcher.minecraft == null) return;
        // An open viewfinder gets an Escape press and release, the input that closes it in play,
        // before the screen is cleared and a fresh player given.
        if (CameraClientControls.isViewfinderOpen()) {
            key(GLFW.GLFW_KEY_ESCAPE, 1);
            key(GLFW.GLFW_KEY_ESCAPE, 0);
        }
        Launcher.minecraft.setScreen(null);
        TestGame.freshPlayer();
        TestGame.tick(2);
    }

    /** Points the mouse at a spot given in the container screen's own pixels. */
    static void pointAt(AbstractContainerScreen<?> screen, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        double scale = (double) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
        // Takes the panel as 176 by 185, centred in the GUI-scaled screen. Its left edge is (width
        // - 176) / 2 in integer division, and 0.5 aims at the middle of the pixel. The sum is then
        // scaled from GUI units to window pixels. For example, a 427-wide screen at scale 2 puts x
        // = 80 at ((427 - 176) / 2 + 80 + 0.5) * 2 = (125 + 80.5) * 2 = 411.
        minecraft.mouseHandler.onMove(minecraft.getWindow().getWindow(),
                ((screen.width - 176) / 2 + x + 0.5) * scale, ((screen.height - 185) / 2 + y + 0.5) * scale);
        // One tick renders a frame with the cursor at its new spot; tooltip checks read
        // lastFrameGraphics, so they depend on this frame.
        TestGame.tick(1);
    }

    @Test
    void theAttachmentsScreensShowTooltipsOpenItemListsAndRedrawExposuresScreenForAFilmCamera() {
        hold(camera(FilmcraftItems.COLOR_VIDEO_FILM, null));
        Minecraft minecraft = TestGame.minecraft();
        // Right-clicking the camera in the inventory opens its attachments.
        minecraft.gameMode.handleInventoryMouseClick(0, 36, 1, ClickType.PICKUP, minecraft.player);
        TestGame.tick(3);
        VideoCameraAttachmentsScreen screen = assertInstanceOf(VideoCameraAttachmentsScreen.class, minecraft.screen);
        // Panel pixel (80, 47) lands on the control whose tooltip's first line is Film; clicking
        // it opens Exposure's item list, which offers four items here.
        pointAt(screen, 80, 47);
        assertTrue(minecraft.lastFrameGraphics().tooltips().stream().anyMatch(lines -> lines.getFirst().equals("Film")));
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        ItemListScreen list = assertInstanceOf(ItemListScreen.class, minecraft.screen);
        assertEquals(4, list.getItems().size());
        minecraft.setScreen(screen);

        // Exposure's own CameraAttachmentsScreen is built over the film camera's menu. One tick
        // later, the frame's last blit is this mod's 176-wide camera_attachments texture, drawn
        // after Exposure's background.
        AbstractCameraAttachmentsMenu menu = (AbstractCameraAttachmentsMenu) minecraft.player.containerMenu;
        minecraft.setScreen(new CameraAttachmentsScreen(menu, minecraft.player.getInventory(), Component.literal("Camera")));
        TestGame.tick(1);
        GuiGraphics.Blit redrawn = minecraft.lastFrameGraphics().blits().getLast();
        assertEquals("textures/gui/camera_attachments.png", redrawn.texture().getPath());
        assertEquals("filmcraft", redrawn.texture().getNamespace());
        assertEquals(176, redrawn.width());
    }

    @Test
    void theViewfinderLayerDrawsTheCameraAtTheHeadOnlyInTheHandheldViewfinderPose() {
        hold(camera(FilmcraftItems.COLOR_VIDEO_FILM, null));
        Minecraft minecraft = TestGame.minecraft();
        @SuppressWarnings("unchecked")
        EntityRenderer<AbstractClientPlayer> renderer = (EntityRenderer<AbstractClientPlayer>) Launcher.playerRenderers.get(PlayerSkin.Model.WIDE);
        ItemRenderer items = minecraft.getItemRenderer();
        Runnable render = () -> renderer.render(minecraft.player, 0.0F, 0.0F, new PoseStack(),
                new MultiBufferSource.BufferSource(), LightTexture.FULL_BRIGHT);
        int before = items.rendered().size();
        render.run();
        // With the camera only held, and no viewfinder open, the render adds nothing to the list.
        assertEquals(before, items.rendered().size());

        // A right click with the camera held opens the viewfinder; the next render's last drawn
        // item is the camera in the HEAD display context.
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        assertTrue(CameraClientControls.isViewfinderOpen());
        render.run();
        ItemRenderer.Rendered drawn = items.rendered().getLast();
        assertEquals(ItemDisplayContext.HEAD, drawn.context());
        assertTrue(drawn.stack().is(FilmcraftItems.FILM_CAMERA.get()));
    }

    @Test
    void takingTheCombinedEditedReelFromTheAnvilJoinsBothReelsOnThisClient() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        ServerPlayer player = TestGame.freshPlayer();
        // Two finalized reels, each carrying a clip, go in the server player's first two inventory
        // slots.
        for (int slot = 0; slot < 2; slot++) {
            ItemStack reel = ProjectorPlaybackTest.withClip(ProjectorPlaybackTest.reel());
            VideoSplicerBlockEntity.markFinalized(reel);
            player.getInventory().setItem(slot, reel);
        }
        player.experienceLevel = 5;
        BlockPos at = new BlockPos(0, 64, -3);
        TestGame.level().setBlockAndUpdate(at, Blocks.ANVIL.defaultBlockState());
        // Right-clicking the top of the anvil opens its menu on the client; its container id
        // addresses the clicks that follow.
        CameraPlay.useOn(at);
        int anvil = minecraft.player.containerMenu.containerId;
        // Quick-moving the two reels fills the anvil. After two ticks, menu slot 2 holds the
        // combined reel, whose output reel id names the folder to wait for.
        minecraft.gameMode.handleInventoryMouseClick(anvil, 30, 0, ClickType.QUICK_MOVE, minecraft.player);
        minecraft.gameMode.handleInventoryMouseClick(anvil, 31, 0, ClickType.QUICK_MOVE, minecraft.player);
        TestGame.tick(2);
        UUID combined = EditedFilmAnvilCombination.request(minecraft.player.containerMenu.getSlot(2).getItem()).orElseThrow().outputReel();
        // Taken onto the cursor (a shift-click hands the anvil's event an emptied stack), then put down.
        minecraft.gameMode.handleInventoryMouseClick(anvil, 2, 0, ClickType.PICKUP, minecraft.player);
        minecraft.gameMode.handleInventoryMouseClick(anvil, 32, 0, ClickType.PICKUP, minecraft.player);
        // Polls for up to 20 seconds until the combined reel's folder exists with the
        // .splicer-combined marker and a non-empty first clip; a read error counts as not yet.
        Reels.until(20, () -> {
            try {
                Path folder = RecordingStorage.findReelFolder(minecraft, combined).orElse(null);
                return folder != null && Files.isRegularFile(folder.resolve(".splicer-combined"))
                        && Files.size(folder.resolve("recorded clips/1.gif")) > 0;
            } catch (java.io.IOException exception) {
                return false;
            }
        });
        TestGame.level().removeBlock(at, false);
    }
}

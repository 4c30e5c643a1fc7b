/*
 * Tests the client setup as a player meets it. The first test covers the item properties of the
 * photo box and film camera, the viewfinder and selfie states reached by mouse and keys, and the
 * screens for the camera's attachments and the video splicer. It also checks the projector's
 * block-entity renderer, the viewfinder layer on every player renderer and the game folder. A
 * second test toggles the config screen's option three times and checks value and file each time.
 * A third starts the client in a separate JVM and checks it stops after its tick count.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.FilmcraftConfig;
import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.FilmcraftItems;

import io.github.mortuusars.exposure.world.item.camera.Attachment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class FilmcraftClientTest {
    /**
     * Obtained through TestGame.minecraft() when each test instance is created, and shared by the
     * helpers below.
     */
    final Minecraft minecraft = TestGame.minecraft();

    float property(ItemStack stack, String name) {
        // Calls the item property registered as filmcraft:name for the stack, with the client's
        // level and player and seed 0.
        return ItemProperties.getProperty(stack, ResourceLocation.fromNamespaceAndPath("filmcraft", name))
                .call(stack, minecraft.level, minecraft.player, 0);
    }

    void key(int key) {
        // Window 0 and scancode 0; action 1 presses and 0 releases, so each call is a full key
        // tap.
        minecraft.keyboardHandler.keyPress(0, key, 0, 1, 0);
        minecraft.keyboardHandler.keyPress(0, key, 0, 0, 0);
    }

    @Test
    void clientSetupRegistersPropertiesScreensRenderersAndJoinsTheServer() throws Exception {
        // The client's player must carry the server player's UUID once two ticks have passed.
        ServerPlayer player = TestGame.freshPlayer();
        TestGame.tick(2);
        assertEquals(player.getUUID(), minecraft.player.getUUID());
        ItemStack box = new ItemStack(FilmcraftItems.PHOTO_BOX.get());
        // not_empty reads 0 for an empty box and 1 once its bundle contents hold an item.
        // has_light likewise goes from 0 to 1 once the flash attachment holds a note block.
        assertEquals(0F, property(box, "not_empty"));
        box.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(new ItemStack(FilmcraftItems.FILM_CAMERA.get()))));
        assertEquals(1F, property(box, "not_empty"));
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        assertEquals(0F, property(camera, "has_light"));
        Attachment.FLASH.set(camera, new ItemStack(Items.NOTE_BLOCK));
        assertEquals(1F, property(camera, "has_light"));

        // Right click with the camera held opens the viewfinder, the perspective key turns to selfie, Escape closes.
        player.getInventory().setItem(0, camera);
        TestGame.tick(2);
        // The stack comes from the client's main hand, and its properties follow the client's
        // viewfinder and selfie state.
        ItemStack held = minecraft.player.getMainHandItem();
        assertEquals(0F, property(held, "viewfinder_pose"));
        // Button 1 pressed then released is the same right click CameraPlay sends as
        // GLFW_MOUSE_BUTTON_RIGHT.
        minecraft.mouseHandler.onPress(0, 1, 1, 0);
        minecraft.mouseHandler.onPress(0, 1, 0, 0);
        assertEquals(1F, property(held, "viewfinder_pose"));
        assertEquals(0F, property(held, "selfie_mode"));
        // Selfie mode and the viewfinder pose exclude each other: turning to selfie sets
        // viewfinder_pose back to 0.
        key(294);
        assertEquals(1F, property(held, "selfie_mode"));
        assertEquals(0F, property(held, "viewfinder_pose"));
        key(256);
        assertEquals(0F, property(held, "selfie_mode"));
        assertNull(minecraft.screen);

        // Sneak and right click: the film camera's attachments.
        minecraft.keyboardHandler.keyPress(0, 340, 0, 1, 0);
        // A tick passes with the key held down, so the click that follows comes while sneaking.
        TestGame.tick(1);
        minecraft.mouseHandler.onPress(0, 1, 1, 0);
        minecraft.mouseHandler.onPress(0, 1, 0, 0);
        minecraft.keyboardHandler.keyPress(0, 340, 0, 0, 0);
        TestGame.tick(2);
        assertInstanceOf(VideoCameraAttachmentsScreen.class, minecraft.screen);
        key(256);
        BlockPos pos = new BlockPos(-2, 64, -2);
        player.level().setBlockAndUpdate(pos, FilmcraftBlocks.VIDEO_SPLICER.get().defaultBlockState());
        // The inventory is cleared so the right click on the splicer is made with an empty hand.
        player.getInventory().clearContent();
        CameraPlay.useOn(pos);
        assertInstanceOf(VideoSplicerScreen.class, minecraft.screen);
        key(256);
        player.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        TestGame.tick(1);
        assertNull(minecraft.screen);

        // Renderer registrations are read from the launcher's maps. LivingEntityRenderer's layers
        // field is private, so reflection reads it for each player model.
        assertInstanceOf(ProjectorBlockEntityRenderer.class,
                Launcher.blockEntityRenderers.get(FilmcraftBlocks.PROJECTOR_BLOCK_ENTITY.get()));
        var layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        for (var renderer : Launcher.playerRenderers.values()) {
            assertTrue(((List<?>) layers.get(renderer)).stream().anyMatch(ViewfinderCameraLayer.class::isInstance));
        }
        // Client setup also creates the Frame by Frame folder in the game directory.
        assertTrue(Files.isDirectory(minecraft.gameDirectory.toPath().resolve("Frame by Frame")));
    }

    @Test
    void configScreenSavesOnDoneAndDiscardsOnEscape() throws Exception {
        ModContainer container = ModList.get().getModContainerById("filmcraft").orElseThrow();
        Path file = container.getConfigs().getFirst().getFullPath();
        // Each round reads the option, opens the mod's config screen and clicks its centre to
        // toggle it. It then either presses Escape or, as Done, clicks 46 pixels lower. Starting
        // from false, Escape leaves false, Done turns it true, and Done turns it false again, so
        // the rounds end where they began.
        for (boolean done : new boolean[] {false, true, true}) {
            boolean before = FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.get();
            Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null);
            minecraft.setScreen(screen);
            screen.mouseClicked(screen.width / 2, screen.height / 2, 0);
            if (done) screen.mouseClicked(screen.width / 2, screen.height / 2 + 46, 0);
            else key(256);
            assertNull(minecraft.screen);
            // done != before is the flipped value after Done and the unchanged value after Escape;
            // the saved config file must show the same.
            assertEquals(done != before, FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.get());
            assertTrue(Files.readString(file).contains("pixelize_videos = " + (done != before)));
        }
    }

    @Test
    void clientStartRunsHeadlessForTicksAndExits() throws Exception {
        Path dir = Files.createTempDirectory("filmcraft-start");
        // Starts the Launcher main class in a new JVM with the same java home and class path. It
        // runs as a client in a temporary game directory, told to run 20 ticks, with output and
        // errors sent to out.txt.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName(),
                "--dist", "client", "--game-dir", dir.toString(), "--ticks", "20")
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        // Gives the process two minutes, then expects exit code 0 and the stop message, showing
        // the log on failure.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "still running");
        String out = Files.readString(dir.resolve("out.txt"));
        assertEquals(0, process.exitValue(), out);
        assertTrue(out.contains("Stopped after 20 ticks"), out);
    }
}

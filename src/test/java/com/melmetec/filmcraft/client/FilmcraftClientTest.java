package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.FilmcraftItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class FilmcraftClientTest {
    @Test
    void clientSetupRegistersPropertiesScreensRenderersAndJoinsTheServer() {
        Minecraft minecraft = TestGame.minecraft();
        TestGame.tick(2);
        assertEquals(TestGame.player().getUUID(), minecraft.player.getUUID());
        ItemStack box = new ItemStack(FilmcraftItems.PHOTO_BOX.get());
        ResourceLocation notEmpty = ResourceLocation.fromNamespaceAndPath("filmcraft", "not_empty");
        assertEquals(0.0F, ItemProperties.getProperty(box, notEmpty).call(box, minecraft.level, minecraft.player, 0));
        assertInstanceOf(ProjectorBlockEntityRenderer.class,
                Launcher.blockEntityRenderers.get(FilmcraftBlocks.PROJECTOR_BLOCK_ENTITY.get()));
        assertTrue(minecraft.gameDirectory.toPath().resolve("Frame by Frame").toFile().isDirectory());
    }
}

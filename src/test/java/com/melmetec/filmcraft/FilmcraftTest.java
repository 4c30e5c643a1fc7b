/*
 * Both tests share a game that TestGame.server() launches once per JVM. The first compares the
 * filmcraft ids in six registries against fixed sets, checks that the camera holder resolves to
 * the registered item, and reads the client config written at construction. The second checks the
 * exact order of the items in the Exposure creative tab.
 */
package com.melmetec.filmcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.content.FilmcraftItems;

import io.github.mortuusars.exposure.Exposure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class FilmcraftTest {
    @Test
    void constructionRegistersEverythingAndWritesTheClientConfig() throws Exception {
        // The first call in a JVM starts the game, and later tests reuse the same server.
        TestGame.server();
        Map<Registry<?>, Set<String>> expected = Map.of(
                BuiltInRegistries.BLOCK, Set.of("projector", "video_splicer"),
                BuiltInRegistries.BLOCK_ENTITY_TYPE, Set.of("projector", "video_splicer"),
                BuiltInRegistries.ITEM, Set.of("film_camera", "photo_box", "shutter_button",
                        "black_and_white_video_film", "color_video_film", "black_and_white_audio_video_film",
                        "color_audio_video_film", "developed_black_and_white_video_film",
                        "developed_color_video_film", "projector", "video_splicer"),
                BuiltInRegistries.MENU, Set.of("video_camera_attachments", "video_splicer"),
                BuiltInRegistries.RECIPE_SERIALIZER, Set.of("develop_black_and_white_film", "develop_color_film"),
                BuiltInRegistries.SOUND_EVENT, Set.of("camera.shooting", "camera.open", "camera.loading",
                        "viewfinder.open", "viewfinder.close", "ui.button_click", "ui.dial_click", "timer.tick",
                        "projector.insert_film"));
        // Only ids in the filmcraft namespace are compared, so vanilla and Exposure entries are
        // ignored; set equality fails on a missing id as well as an extra one, and the registry
        // key names the failing registry.
        expected.forEach((registry, paths) -> assertEquals(paths, registry.keySet().stream()
                .filter(id -> id.getNamespace().equals("filmcraft")).map(id -> id.getPath())
                .collect(Collectors.toSet()), registry.key().toString()));
        // The holder must resolve to the very instance that is registered under its id.
        assertEquals(FilmcraftItems.FILM_CAMERA.get(), BuiltInRegistries.ITEM.get(FilmcraftItems.FILM_CAMERA.getId()));

        Path config = FMLPaths.GAMEDIR.get().resolve("config").resolve("frame-by-frame-client.toml");
        String text = Files.readString(config);
        assertTrue(text.contains("[interplanar_projector]"), text);
        // Spaces are removed so that the check passes whether or not the file pads the equals
        // sign.
        assertTrue(text.replace(" ", "").contains("pixelize_videos=true"), text);
        // The loaded config value must agree with what the file says.
        assertTrue(FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.get());
    }

    @Test
    void exposureTabHoldsTheModsItemsInOrder() {
        TestGame.server();
        List<String> tab = Exposure.CreativeTabs.EXPOSURE.get().getDisplayItems().stream()
                .map(ItemStack::getItem).map(item -> BuiltInRegistries.ITEM.getKey(item).toString()).toList();
        // List equality checks order as well as membership: the six Exposure items come first,
        // then the mod's items in tab order.
        assertEquals(List.of("exposure:camera", "exposure:camera_stand", "exposure:black_and_white_film",
                "exposure:color_film", "exposure:interplanar_projector", "exposure:album",
                "filmcraft:photo_box", "filmcraft:shutter_button", "filmcraft:film_camera",
                "filmcraft:black_and_white_video_film", "filmcraft:color_video_film",
                "filmcraft:black_and_white_audio_video_film", "filmcraft:color_audio_video_film",
                "filmcraft:developed_black_and_white_video_film", "filmcraft:developed_color_video_film",
                "filmcraft:projector", "filmcraft:video_splicer"), tab);
    }
}

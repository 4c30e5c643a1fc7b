// Stand-in for Minecraft's RecipeManager: the crafting recipes of every data/<ns>/recipe/*.json on the class path, built by the serializer their "type" names.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private List<CraftingRecipe> crafting;

    /**
     * Minecraft takes a recipe type and returns a RecipeHolder; this searches crafting recipes
     * only and returns the first match in load order.
     */
    public Optional<CraftingRecipe> getRecipeFor(CraftingInput input, Level level) {
        return recipes().stream().filter(recipe -> recipe.matches(input, level)).findFirst();
    }

    /**
     * Loaded once, lazily, from class-path data folders, not from data-pack reloads as in
     * Minecraft.
     */
    private synchronized List<CraftingRecipe> recipes() {
        if (crafting != null) return crafting;
        crafting = new ArrayList<>();
        try {
            for (URL root : Collections.list(RecipeManager.class.getClassLoader().getResources("data"))) {
                try (Stream<Path> files = Files.walk(path(root.toURI()))) {
                    for (Path file : files.filter(f -> f.getParent().getFileName().toString().equals("recipe")
                            && f.toString().endsWith(".json")).toList()) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
                            if (serializer != null && serializer.fromJson(json) instanceof CraftingRecipe recipe) crafting.add(recipe);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Could not load recipes", exception);
        }
        return crafting;
    }

    private static Path path(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        try {
            return FileSystems.getFileSystem(uri).provider().getPath(uri);
        } catch (FileSystemNotFoundException notOpen) {
            return FileSystems.newFileSystem(uri, java.util.Map.of()).provider().getPath(uri);
        }
    }
}

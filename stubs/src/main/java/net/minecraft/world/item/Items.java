// Stand-in for Minecraft's Items: the vanilla items the mod names, registered in BuiltInRegistries.ITEM on class init.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    /**
     * Unlike Minecraft's discs, these set no jukebox-playable component; JukeboxSong.fromStack
     * finds their songs by item instead.
     */
    public static final Item MUSIC_DISC_13 = register("music_disc_13", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NOTE_BLOCK = blockNamed("note_block");
    public static final Item REDSTONE_LAMP = blockNamed("redstone_lamp");
    public static final Item GLASS_PANE = blockNamed("glass_pane");
    public static final Item WHITE_STAINED_GLASS_PANE = blockNamed("white_stained_glass_pane");
    public static final Item ORANGE_STAINED_GLASS_PANE = blockNamed("orange_stained_glass_pane");
    public static final Item MAGENTA_STAINED_GLASS_PANE = blockNamed("magenta_stained_glass_pane");
    public static final Item LIGHT_BLUE_STAINED_GLASS_PANE = blockNamed("light_blue_stained_glass_pane");
    public static final Item YELLOW_STAINED_GLASS_PANE = blockNamed("yellow_stained_glass_pane");
    public static final Item LIME_STAINED_GLASS_PANE = blockNamed("lime_stained_glass_pane");
    public static final Item PINK_STAINED_GLASS_PANE = blockNamed("pink_stained_glass_pane");
    public static final Item GRAY_STAINED_GLASS_PANE = blockNamed("gray_stained_glass_pane");
    public static final Item LIGHT_GRAY_STAINED_GLASS_PANE = blockNamed("light_gray_stained_glass_pane");
    public static final Item CYAN_STAINED_GLASS_PANE = blockNamed("cyan_stained_glass_pane");
    public static final Item PURPLE_STAINED_GLASS_PANE = blockNamed("purple_stained_glass_pane");
    public static final Item BLUE_STAINED_GLASS_PANE = blockNamed("blue_stained_glass_pane");
    public static final Item BROWN_STAINED_GLASS_PANE = blockNamed("brown_stained_glass_pane");
    public static final Item GREEN_STAINED_GLASS_PANE = blockNamed("green_stained_glass_pane");
    public static final Item RED_STAINED_GLASS_PANE = blockNamed("red_stained_glass_pane");
    public static final Item BLACK_STAINED_GLASS_PANE = blockNamed("black_stained_glass_pane");

    private Items() {
    }

    /** A block's item, named like the block ("block.minecraft.<name>"); the stand-in does not place it. */
    private static Item blockNamed(String name) {
        // This is a plain Item, not a BlockItem as in Minecraft, so checks for BlockItem fail on
        // these.
        return register(name, new Item(new Item.Properties()) {
            @Override
            public String getDescriptionId() {
                return "block.minecraft." + name;
            }
        });
    }

    private static Item register(String name, Item item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
        return item;
    }
}

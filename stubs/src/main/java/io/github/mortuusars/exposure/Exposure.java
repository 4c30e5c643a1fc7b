// Stand-in for the Exposure mod's main class: its registered items, tab, sounds, components, entity and menu types, and on the client its rename screen.
package io.github.mortuusars.exposure;

import io.github.mortuusars.exposure.world.camera.CameraId;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;
import io.github.mortuusars.exposure.client.gui.screen.ItemRenameScreen;
import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;
import io.github.mortuusars.exposure.world.item.AlbumItem;
import io.github.mortuusars.exposure.world.item.FilmItem;
import io.github.mortuusars.exposure.world.item.InterplanarProjectorItem;
import io.github.mortuusars.exposure.world.item.PhotographItem;
import io.github.mortuusars.exposure.world.item.StackedPhotographsItem;
import io.github.mortuusars.exposure.world.camera.frame.Frame;
import io.github.mortuusars.exposure.world.item.component.album.AlbumContent;
import io.github.mortuusars.exposure.world.item.component.album.AlbumPage;
import io.github.mortuusars.exposure.world.item.component.album.SignedAlbumContent;
import io.github.mortuusars.exposure.world.item.component.album.SignedAlbumPage;
import io.github.mortuusars.exposure.world.item.SignedAlbumItem;
import io.github.mortuusars.exposure.world.item.camera.CameraItem;
import io.github.mortuusars.exposure.world.item.camera.ShutterState;
import io.github.mortuusars.exposure.world.item.component.StoredItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.lang.invoke.MethodHandles;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Exposure {
    public static final String ID = "exposure";

    private static final DeferredRegister<DataComponentType<?>> COMPONENT_TYPES = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, ID);
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, ID);
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, ID);
    private static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, ID);
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    private Exposure() {
    }

    public static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }

    /** Launcher hook: registers Exposure's content on the given mod bus (call before posting the RegisterEvents). */
    public static void init(IEventBus modBus) {
        DataComponents.registerAll();
        // The holders are created by the nested classes' static initializers, so load them before registering.
        for (Class<?> holders : new Class<?>[] {SoundEvents.class, EntityTypes.class, Items.class, MenuTypes.class, CreativeTabs.class}) {
            try {
                MethodHandles.lookup().ensureInitialized(holders);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        COMPONENT_TYPES.register(modBus);
        SOUND_EVENTS.register(modBus);
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        MENU_TYPES.register(modBus);
        CREATIVE_TABS.register(modBus);
        if (FMLEnvironment.dist.isClient()) {
            modBus.addListener(RegisterMenuScreensEvent.class, event -> event.register(MenuTypes.ITEM_RENAME.get(), ItemRenameScreen::new));
        }
    }

    public static final class DataComponents {
        public static final DataComponentType<CameraId> CAMERA_ID = type(
                (id, registries) -> CameraId.toTag(id), (tag, registries) -> CameraId.fromTag(tag));
        public static final DataComponentType<Boolean> CAMERA_ACTIVE = booleanType();
        public static final DataComponentType<Boolean> CAMERA_DISASSEMBLED = booleanType();
        public static final DataComponentType<ShutterState> SHUTTER_STATE = type(
                (state, registries) -> state.save(), (tag, registries) -> ShutterState.load((CompoundTag) tag));
        public static final DataComponentType<Long> TIMER_END_TICK = type(
                (tick, registries) -> LongTag.valueOf(tick), (tag, registries) -> ((NumericTag) tag).getAsLong());
        public static final DataComponentType<Integer> FILM_FRAMES_EXPOSED = type(
                (count, registries) -> IntTag.valueOf(count), (tag, registries) -> ((NumericTag) tag).getAsInt());
        public static final DataComponentType<StoredItemStack> FILM = storedStackType();
        public static final DataComponentType<StoredItemStack> FLASH = storedStackType();
        public static final DataComponentType<StoredItemStack> LENS = storedStackType();
        public static final DataComponentType<StoredItemStack> FILTER = storedStackType();
        public static final DataComponentType<Frame> PHOTOGRAPH_FRAME = type(
                (frame, registries) -> frame.save(), (tag, registries) -> Frame.load((CompoundTag) tag));
        public static final DataComponentType<List<ItemStack>> STACKED_PHOTOGRAPHS = type(
                (stacks, registries) -> stackList(stacks, registries), (tag, registries) -> stacks((ListTag) tag, registries));
        public static final DataComponentType<AlbumContent> ALBUM_CONTENT = type(
                (content, registries) -> pageList(content.pages().stream().map(AlbumPage::photograph).toList(),
                        content.pages().stream().map(AlbumPage::note).toList(), registries),
                (tag, registries) -> new AlbumContent(pages((ListTag) tag, registries).stream()
                        .map(page -> new AlbumPage(page.getKey(), page.getValue())).toList()));
        public static final DataComponentType<SignedAlbumContent> SIGNED_ALBUM_CONTENT = type(
                (content, registries) -> {
                    CompoundTag tag = new CompoundTag();
                    tag.putString("title", content.title());
                    tag.putString("author", content.author());
                    tag.put("pages", pageList(content.pages().stream().map(SignedAlbumPage::photograph).toList(),
                            content.pages().stream().map(page -> page.note().getString()).toList(), registries));
                    return tag;
                },
                (tag, registries) -> {
                    CompoundTag compound = (CompoundTag) tag;
                    return new SignedAlbumContent(compound.getString("title"), compound.getString("author"),
                            pages(compound.getList("pages", Tag.TAG_COMPOUND), registries).stream()
                                    .map(page -> new SignedAlbumPage(page.getKey(), Component.literal(page.getValue()))).toList());
                });

        private DataComponents() {
        }

        private static void registerAll() {
            register("camera_id", CAMERA_ID);
            register("camera_active", CAMERA_ACTIVE);
            register("camera_disassembled", CAMERA_DISASSEMBLED);
            register("shutter_state", SHUTTER_STATE);
            register("timer_end_tick", TIMER_END_TICK);
            register("film_frames_exposed", FILM_FRAMES_EXPOSED);
            register("film", FILM);
            register("flash", FLASH);
            register("lens", LENS);
            register("filter", FILTER);
            register("photograph_frame", PHOTOGRAPH_FRAME);
            register("stacked_photographs", STACKED_PHOTOGRAPHS);
            register("album_content", ALBUM_CONTENT);
            register("signed_album_content", SIGNED_ALBUM_CONTENT);
        }

        private static void register(String name, DataComponentType<?> type) {
            COMPONENT_TYPES.register(name, () -> type);
        }

        private static ListTag stackList(List<ItemStack> stacks, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (ItemStack stack : stacks) list.add(stack.saveOptional(registries));
            return list;
        }

        private static List<ItemStack> stacks(ListTag list, HolderLookup.Provider registries) {
            List<ItemStack> stacks = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) stacks.add(ItemStack.parseOptional(registries, list.getCompound(i)));
            return List.copyOf(stacks);
        }

        private static ListTag pageList(List<ItemStack> photographs, List<String> notes, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (int i = 0; i < photographs.size(); i++) {
                CompoundTag page = new CompoundTag();
                page.put("photograph", photographs.get(i).saveOptional(registries));
                page.putString("note", notes.get(i));
                list.add(page);
            }
            return list;
        }

        private static List<Map.Entry<ItemStack, String>> pages(ListTag list, HolderLookup.Provider registries) {
            List<Map.Entry<ItemStack, String>> pages = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag page = list.getCompound(i);
                pages.add(Map.entry(ItemStack.parseOptional(registries, page.getCompound("photograph")), page.getString("note")));
            }
            return pages;
        }

        private static DataComponentType<Boolean> booleanType() {
            return type((value, registries) -> ByteTag.valueOf(value), (tag, registries) -> ((NumericTag) tag).getAsByte() != 0);
        }

        private static DataComponentType<StoredItemStack> storedStackType() {
            return type((stored, registries) -> stored.getForReading().saveOptional(registries),
                    (tag, registries) -> new StoredItemStack(ItemStack.parseOptional(registries, (CompoundTag) tag)));
        }

        private static <T> DataComponentType<T> type(
                BiFunction<T, HolderLookup.Provider, Tag> encoder, BiFunction<Tag, HolderLookup.Provider, T> decoder) {
            return DataComponentType.<T>builder().persistent(new DataComponentType.TagCodec<T>() {
                @Override
                public Tag encode(T value, HolderLookup.Provider registries) {
                    return encoder.apply(value, registries);
                }

                @Override
                public T decode(Tag tag, HolderLookup.Provider registries) {
                    return decoder.apply(tag, registries);
                }
            }).build();
        }
    }

    public static final class SoundEvents {
        public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_BUTTON_CLICK = register("item.camera.button_click");
        public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_RELEASE_BUTTON_CLICK = register("item.camera.release_button_click");
        public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_GENERIC_CLICK = register("item.camera.generic_click");
        public static final DeferredHolder<SoundEvent, SoundEvent> SHUTTER_OPEN = register("item.camera.shutter_open");
        public static final DeferredHolder<SoundEvent, SoundEvent> SHUTTER_CLOSE = register("item.camera.shutter_close");
        public static final DeferredHolder<SoundEvent, SoundEvent> SHUTTER_TICKING = register("item.camera.shutter_ticking");
        public static final DeferredHolder<SoundEvent, SoundEvent> FILM_ADVANCE = register("item.camera.film_advance");
        public static final DeferredHolder<SoundEvent, SoundEvent> FILM_REMOVED = register("item.camera.film_removed");
        public static final DeferredHolder<SoundEvent, SoundEvent> INTERPLANAR_PROJECT = register("item.interplanar_projector.project");

        private SoundEvents() {
        }

        private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
            return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(resource(name)));
        }
    }

    public static final class EntityTypes {
        public static final DeferredHolder<EntityType<?>, EntityType<CameraStandEntity>> CAMERA_STAND = ENTITY_TYPES.register("camera_stand",
                () -> EntityType.Builder.<CameraStandEntity>of(CameraStandEntity::new, MobCategory.MISC).sized(0.45F, 1.6F).build("camera_stand"));

        private EntityTypes() {
        }
    }

    public static final class Items {
        public static final DeferredHolder<Item, CameraItem> CAMERA = ITEMS.register("camera",
                () -> new CameraItem(new Item.Properties().stacksTo(1)));
        /** Places a stand on the used block face, turned toward the player in steps of 45 degrees (as Minecraft's armor stand). */
        public static final DeferredHolder<Item, Item> CAMERA_STAND = ITEMS.register("camera_stand",
                () -> new Item(new Item.Properties()) {
                    @Override
                    public InteractionResult useOn(UseOnContext context) {
                        if (!context.getLevel().isClientSide) {
                            CameraStandEntity stand = new CameraStandEntity(EntityTypes.CAMERA_STAND.get(), context.getLevel());
                            Vec3 at = Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
                            float yRot = Mth.floor((Mth.wrapDegrees(context.getPlayer().getYRot() - 180.0F) + 22.5F) / 45.0F) * 45.0F;
                            stand.moveTo(at.x, at.y, at.z, yRot, 0.0F);
                            context.getLevel().addFreshEntity(stand);
                            context.getItemInHand().consume(1, context.getPlayer());
                        }
                        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
                    }
                });
        public static final DeferredHolder<Item, FilmItem> BLACK_AND_WHITE_FILM = ITEMS.register("black_and_white_film",
                () -> new FilmItem(16, new Item.Properties().stacksTo(1)));
        public static final DeferredHolder<Item, FilmItem> COLOR_FILM = ITEMS.register("color_film",
                () -> new FilmItem(16, new Item.Properties().stacksTo(1)));
        public static final DeferredHolder<Item, AlbumItem> ALBUM = ITEMS.register("album",
                () -> new AlbumItem(new Item.Properties().stacksTo(1)));
        public static final DeferredHolder<Item, SignedAlbumItem> SIGNED_ALBUM = ITEMS.register("signed_album",
                () -> new SignedAlbumItem(new Item.Properties().stacksTo(1)));
        public static final DeferredHolder<Item, PhotographItem> PHOTOGRAPH = ITEMS.register("photograph",
                () -> new PhotographItem(new Item.Properties().stacksTo(1)));
        public static final DeferredHolder<Item, StackedPhotographsItem> STACKED_PHOTOGRAPHS = ITEMS.register("stacked_photographs",
                () -> new StackedPhotographsItem(new Item.Properties().stacksTo(1)));
        public static final DeferredHolder<Item, InterplanarProjectorItem> INTERPLANAR_PROJECTOR = ITEMS.register("interplanar_projector",
                () -> new InterplanarProjectorItem(new Item.Properties()));

        private Items() {
        }
    }

    public static final class MenuTypes {
        public static final DeferredHolder<MenuType<?>, MenuType<ItemRenameMenu>> ITEM_RENAME = MENU_TYPES.register("item_rename",
                () -> IMenuTypeExtension.create(ItemRenameMenu::fromBuffer));

        private MenuTypes() {
        }
    }

    public static final class CreativeTabs {
        public static final DeferredHolder<CreativeModeTab, CreativeModeTab> EXPOSURE = CREATIVE_TABS.register("exposure",
                () -> CreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.exposure"))
                        .icon(() -> new ItemStack(Items.CAMERA.get()))
                        .displayItems((parameters, output) -> {
                            output.accept(Items.CAMERA.get());
                            output.accept(Items.CAMERA_STAND.get());
                            output.accept(Items.BLACK_AND_WHITE_FILM.get());
                            output.accept(Items.COLOR_FILM.get());
                            output.accept(Items.INTERPLANAR_PROJECTOR.get());
                            output.accept(Items.ALBUM.get());
                        })
                        .build());

        private CreativeTabs() {
        }
    }
}

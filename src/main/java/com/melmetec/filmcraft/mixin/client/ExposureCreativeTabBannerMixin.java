/*
 * Reserves blank rows in the Exposure creative tab and paints animated banners over them: one
 * above the whole item list, and one above the first non-empty filmcraft item other than the photo
 * box and shutter button. The selectTab and refreshCurrentTabContents hooks insert ItemStack.EMPTY
 * entries into the menu's item list so that a full row of nine empty slots sits in each banner's
 * place. The render hook then works out which item row is at the top of the scroll view and draws
 * each banner only while its row is among the five visible rows. Each banner has its own hover
 * flag, last sample time and elapsed time, so the two animations advance independently.
 */
package com.melmetec.filmcraft.mixin.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.melmetec.filmcraft.content.FilmcraftItems;

import io.github.mortuusars.exposure.Exposure;

import java.util.Collection;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.class)
abstract class ExposureCreativeTabBannerMixin {
    private static final ResourceLocation FILMCRAFT_EXPOSURE_BANNER =
        ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/exposure_tab.png");
    private static final ResourceLocation FILMCRAFT_FBF_BANNER =
        ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/frame_by_frame_tab.png");
    /**
     * Size of the creative screen background, used only to centre it: left and top are half the
     * leftover width and height.
     */
    private static final int FILMCRAFT_GUI_WIDTH = 195;
    private static final int FILMCRAFT_GUI_HEIGHT = 136;
    /**
     * Each banner image is drawn 160 by 16 pixels, inside a 162 by 18 slot-style frame that leaves
     * a one-pixel border on every side.
     */
    private static final int FILMCRAFT_BANNER_WIDTH = 160;
    private static final int FILMCRAFT_FRAME_HEIGHT = 16;
    /**
     * Frames are stacked vertically in the texture 17 pixels apart, so frame n starts at v = 17n;
     * the last Exposure frame (7) covers v 119 to 135 of the 136-pixel texture, and the last FBF
     * frame (15) covers 255 to 271 of 272.
     */
    private static final int FILMCRAFT_FRAME_STRIDE = 17;
    private static final int FILMCRAFT_EXPOSURE_TEXTURE_HEIGHT = 136;
    private static final int FILMCRAFT_FBF_TEXTURE_HEIGHT = 272;
    private static final int FILMCRAFT_EXPOSURE_FRAME_COUNT = 8;
    private static final int FILMCRAFT_FBF_FRAME_COUNT = 16;
    private static final long FILMCRAFT_EXPOSURE_FRAME_TIME_MS = 300L;
    private static final long FILMCRAFT_FBF_FRAME_TIME_MS = 150L;
    /**
     * Both loops last 2400 ms (8 × 300 and 16 × 150); elapsed time wraps modulo this length, which
     * keeps the frame index inside the frame count.
     */
    private static final long FILMCRAFT_EXPOSURE_ANIMATION_LENGTH_MS =
        FILMCRAFT_EXPOSURE_FRAME_COUNT * FILMCRAFT_EXPOSURE_FRAME_TIME_MS;
    private static final long FILMCRAFT_FBF_ANIMATION_LENGTH_MS =
        FILMCRAFT_FBF_FRAME_COUNT * FILMCRAFT_FBF_FRAME_TIME_MS;
    /**
     * Frame colours: dark top and left edges, light bottom and right edges, middle for the inside.
     */
    private static final int FILMCRAFT_SLOT_DARK = 0xFF373737;
    private static final int FILMCRAFT_SLOT_MIDDLE = 0xFF8B8B8B;
    private static final int FILMCRAFT_SLOT_LIGHT = 0xFFFFFFFF;
    private static final Component FILMCRAFT_BANNER_TITLE = Component.literal("Exposure");
    private static final Component FILMCRAFT_FBF_TITLE = Component.literal("FBF");
    private static final int FILMCRAFT_TITLE_GOLD = 0xFFFFEB8C;
    private static final int FILMCRAFT_TITLE_DARK_GOLD = 0xFFCEA05A;
    private static final int FILMCRAFT_TITLE_BACKGROUND = 0xAA39231C;

    /**
     * The screen's static selected tab, compared against the Exposure tab by every hook before
     * doing any work.
     */
    @Shadow private static CreativeModeTab selectedTab;

    /**
     * Scroll position used as a fraction of the scrollable rows, both to rescroll after a refresh
     * and to find the first visible row.
     */
    @Shadow private float scrollOffs;

    /**
     * State for the top banner: whether the mouse was over it on the previous render, the looped
     * time in milliseconds, and the time of the previous render.
     */
    @Unique private boolean filmcraft$bannerWasHovered;
    @Unique private long filmcraft$bannerAnimationElapsed;
    @Unique private long filmcraft$bannerLastSample;
    /**
     * The same three values for the FBF banner, kept separate so hovering one banner does not
     * advance the other.
     */
    @Unique private boolean filmcraft$fbfBannerWasHovered;
    @Unique private long filmcraft$fbfBannerAnimationElapsed;
    @Unique private long filmcraft$fbfBannerLastSample;

    @Inject(method = "selectTab", at = @At("TAIL"))
    private void filmcraft$leaveBannerRowAboveItems(CreativeModeTab tab, CallbackInfo callback) {
        if (tab != Exposure.CreativeTabs.EXPOSURE.get()) {
            return;
        }
        // Rows are inserted before scrolling so that scrollTo(0) lays out the padded list and the
        // blank top row is the first one shown.
        this.filmcraft$prepareBannerRows();
        ((CreativeModeInventoryScreen)(Object)this).getMenu().scrollTo(0.0F);
    }

    @Inject(method = "refreshCurrentTabContents", at = @At("TAIL"))
    private void filmcraft$restoreBannerRowAfterRefresh(Collection<ItemStack> items, CallbackInfo callback) {
        if (selectedTab != Exposure.CreativeTabs.EXPOSURE.get()) {
            // Clearing the flag keeps the next hovered render on this tab from adding all the time
            // spent away to the animation.
            this.filmcraft$bannerWasHovered = false;
            return;
        }
        // The padding is checked and restored after the tab's contents are rebuilt, then the menu
        // is rescrolled to the current offset so the visible slots match the padded list.
        this.filmcraft$prepareBannerRows();
        ((CreativeModeInventoryScreen)(Object)this).getMenu().scrollTo(this.scrollOffs);
    }

    /**
     * Idempotent: each block first checks whether its blank row is already there and inserts only
     * if not, so repeated calls on the same list add nothing.
     */
    private void filmcraft$prepareBannerRows() {
        CreativeModeInventoryScreen screen = (CreativeModeInventoryScreen)(Object)this;
        // A list shorter than nine entries, including an empty one, counts as having no top row
        // and gets nine empties.
        boolean topBannerPresent = screen.getMenu().items.size() >= 9;
        for (int slot = 0; slot < 9 && topBannerPresent; slot++) {
            topBannerPresent = screen.getMenu().items.get(slot).isEmpty();
        }
        if (!topBannerPresent) {
            // Each add at the front shifts the existing items right, so nine inserts push the
            // first item to index 9.
            for (int slot = 0; slot < 9; slot++) {
                screen.getMenu().items.add(slot, ItemStack.EMPTY);
            }
        }

        // The top row is now guaranteed blank, so a filmcraft item found here is at index 9 or
        // later.
        int firstFbfItem = filmcraft$firstFbfItem(screen);
        if (firstFbfItem < 0) {
            return;
        }
        // The FBF row counts as present only when the item starts a row and the nine entries just
        // before it are empty.
        boolean fbfBannerPresent = firstFbfItem >= 9 && firstFbfItem % 9 == 0;
        for (int slot = firstFbfItem - 9; slot < firstFbfItem && fbfBannerPresent; slot++) {
            fbfBannerPresent = screen.getMenu().items.get(slot).isEmpty();
        }
        if (fbfBannerPresent) {
            return;
        }
        // Pads the partial row before the item so it starts a new row; e.g. at index 23, 23 % 9 =
        // 5 gives 4 empties, moving it to 27, and the nine banner empties then move it to 36,
        // leaving row 3 blank. An index already divisible by 9 gets 0.
        int padding = (9 - firstFbfItem % 9) % 9;
        for (int slot = 0; slot < padding; slot++) {
            screen.getMenu().items.add(firstFbfItem, ItemStack.EMPTY);
        }
        int bannerStart = firstFbfItem + padding;
        for (int slot = 0; slot < 9; slot++) {
            screen.getMenu().items.add(bannerStart, ItemStack.EMPTY);
        }
    }

    /**
     * Runs right after the parent screen render, so the banners are painted on top of what that
     * render drew.
     */
    @Inject(
        method = "render",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/inventory/EffectRenderingInventoryScreen;render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            shift = At.Shift.AFTER)
    )
    private void filmcraft$renderExposureBanner(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTick,
        CallbackInfo callback)
    {
        if (selectedTab != Exposure.CreativeTabs.EXPOSURE.get()) {
            return;
        }

        CreativeModeInventoryScreen screen = (CreativeModeInventoryScreen)(Object)this;
        // Rows beyond the five visible ones; (size + 8) / 9 rounds the row count up, e.g. 50
        // entries give 6 rows and 1 scrollable row.
        int scrollableRows = Math.max((screen.getMenu().items.size() + 8) / 9 - 5, 0);
        // Rounds to the nearest row: with one scrollable row, an offset of 0.4 gives row 0 and 0.6
        // gives row 1.
        int firstVisibleRow = Math.max((int)(this.scrollOffs * scrollableRows + 0.5F), 0);
        int left = (screen.width - FILMCRAFT_GUI_WIDTH) / 2;
        int top = (screen.height - FILMCRAFT_GUI_HEIGHT) / 2;

        // The top banner occupies row 0, so it is drawn only when the list is scrolled to the top;
        // otherwise its hover flag is cleared.
        if (firstVisibleRow == 0) {
            filmcraft$renderBanner(graphics, mouseX, mouseY, left, top, 0, firstVisibleRow,
                FILMCRAFT_EXPOSURE_BANNER, FILMCRAFT_BANNER_TITLE, false);
        } else {
            this.filmcraft$bannerWasHovered = false;
        }

        int firstFbfItem = filmcraft$firstFbfItem(screen);
        // Covers both no filmcraft item (-1) and an item with no row above it.
        if (firstFbfItem < 9) {
            this.filmcraft$fbfBannerWasHovered = false;
            return;
        }
        // The banner sits in the row just above the first FBF item, e.g. index 36 gives row 3.
        int fbfBannerRow = firstFbfItem / 9 - 1;
        // Drawn only while that row lies within the five rows currently shown.
        if (fbfBannerRow >= firstVisibleRow && fbfBannerRow < firstVisibleRow + 5) {
            filmcraft$renderBanner(graphics, mouseX, mouseY, left, top, fbfBannerRow, firstVisibleRow,
                FILMCRAFT_FBF_BANNER, FILMCRAFT_FBF_TITLE, true);
        } else {
            this.filmcraft$fbfBannerWasHovered = false;
        }
    }

    /**
     * Linear scan of the menu items returning the index of the first non-empty stack whose item id
     * has the filmcraft namespace, skipping the photo box and shutter button; -1 when none
     * matches.
     */
    @Unique
    private static int filmcraft$firstFbfItem(CreativeModeInventoryScreen screen) {
        for (int index = 0; index < screen.getMenu().items.size(); index++) {
            ItemStack stack = screen.getMenu().items.get(index);
            if (stack.is(FilmcraftItems.PHOTO_BOX.get())
                || stack.is(FilmcraftItems.SHUTTER_BUTTON.get())
                || stack.isEmpty()) {
                continue;
            }
            if ("filmcraft".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) {
                return index;
            }
        }
        return -1;
    }

    @Unique
    private void filmcraft$renderBanner(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        int left,
        int top,
        int bannerRow,
        int firstVisibleRow,
        ResourceLocation texture,
        Component title,
        boolean fbf)
    {
        // Converts the list row to a screen row; slot rows start 18 pixels below the top and are
        // 18 pixels apart, so banner row 3 with first visible row 1 lands at top + 54.
        int visibleRow = bannerRow - firstVisibleRow;
        int imageX = left + 9;
        int imageY = top + 18 + visibleRow * 18;
        // Hover test covers the 160 by 16 image, not the surrounding frame.
        boolean hovered = mouseX >= imageX
            && mouseX < imageX + FILMCRAFT_BANNER_WIDTH
            && mouseY >= imageY
            && mouseY < imageY + FILMCRAFT_FRAME_HEIGHT;

        // The animation only advances while the banner stays hovered between frames.
        long now = Util.getMillis();
        if (fbf) {
            if (this.filmcraft$fbfBannerWasHovered) {
                // A negative difference counts as zero, and the modulo keeps the elapsed time
                // below the 2400 ms loop length.
                long delta = Math.max(now - this.filmcraft$fbfBannerLastSample, 0L);
                this.filmcraft$fbfBannerAnimationElapsed = (this.filmcraft$fbfBannerAnimationElapsed + delta)
                    % FILMCRAFT_FBF_ANIMATION_LENGTH_MS;
            }
            // The sample time is refreshed on every render, hovered or not, so time is counted
            // only between two consecutive hovered renders.
            this.filmcraft$fbfBannerLastSample = now;
            this.filmcraft$fbfBannerWasHovered = hovered;
        } else {
            if (this.filmcraft$bannerWasHovered) {
                long delta = Math.max(now - this.filmcraft$bannerLastSample, 0L);
                this.filmcraft$bannerAnimationElapsed = (this.filmcraft$bannerAnimationElapsed + delta)
                    % FILMCRAFT_EXPOSURE_ANIMATION_LENGTH_MS;
            }
            this.filmcraft$bannerLastSample = now;
            this.filmcraft$bannerWasHovered = hovered;
        }
        long animationElapsed = fbf ? this.filmcraft$fbfBannerAnimationElapsed : this.filmcraft$bannerAnimationElapsed;
        // E.g. 1000 ms elapsed gives Exposure frame 3 (1000 / 300) and FBF frame 6 (1000 / 150).
        int frameIndex = (int) (animationElapsed / (fbf ? FILMCRAFT_FBF_FRAME_TIME_MS : FILMCRAFT_EXPOSURE_FRAME_TIME_MS));
        // The frame is drawn first, one pixel up and left of the image, so the image covers its
        // inside.
        filmcraft$renderWideSlot(graphics, left + 8, imageY - 1);
        graphics.blit(
            texture,
            imageX,
            imageY,
            0.0f,
            frameIndex * FILMCRAFT_FRAME_STRIDE,
            FILMCRAFT_BANNER_WIDTH,
            FILMCRAFT_FRAME_HEIGHT,
            FILMCRAFT_BANNER_WIDTH,
            fbf ? FILMCRAFT_FBF_TEXTURE_HEIGHT : FILMCRAFT_EXPOSURE_TEXTURE_HEIGHT);
        // The title is drawn last so it sits over the banner image.
        filmcraft$renderBannerTitle(graphics, left + 8, imageY - 1, title);
    }

    @Unique
    private void filmcraft$renderWideSlot(GuiGraphics graphics, int x, int y) {
        // Fills the whole 162 by 18 area, then draws dark top and left edges and light right and
        // bottom edges over it.
        graphics.fill(x, y, x + 162, y + 18, FILMCRAFT_SLOT_MIDDLE);
        graphics.fill(x, y, x + 161, y + 1, FILMCRAFT_SLOT_DARK);
        graphics.fill(x, y + 1, x + 1, y + 17, FILMCRAFT_SLOT_DARK);
        graphics.fill(x + 1, y + 1, x + 161, y + 17, FILMCRAFT_SLOT_MIDDLE);
        graphics.fill(x + 161, y + 1, x + 162, y + 18, FILMCRAFT_SLOT_LIGHT);
        graphics.fill(x + 1, y + 17, x + 161, y + 18, FILMCRAFT_SLOT_LIGHT);
    }

    @Unique
    private void filmcraft$renderBannerTitle(GuiGraphics graphics, int x, int y, Component title) {
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(title);
        // Translucent backing box from 2 pixels in to 3 pixels past the text's right edge, behind
        // text placed 5 pixels in from the frame corner.
        graphics.fill(x + 2, y + 2, x + textWidth + 8, y + 16, FILMCRAFT_TITLE_BACKGROUND);
        int textX = x + 5;
        int textY = y + 5;
        filmcraft$drawAuraText(graphics, font, textX, textY, textWidth, title);
    }

    @Unique
    private void filmcraft$drawAuraText(
        GuiGraphics graphics,
        Font font,
        int textX,
        int textY,
        int textWidth,
        Component title)
    {
        Window window = Minecraft.getInstance().getWindow();
        float guiScale = (float)window.getGuiScale();
        // First pass: the full title in dark gold with a shadow.
        graphics.drawString(font, title, textX, textY, FILMCRAFT_TITLE_DARK_GOLD, true);

        PoseStack pose = graphics.pose();
        pose.pushPose();
        // The pushed pose moves the second pass one unit forward so it draws in front of the
        // first.
        pose.translate(0.0f, 0.0f, 1.0f);
        Matrix4f matrix = pose.last().copy().pose();
        Vector3f topLeft = matrix.transformPosition(new Vector3f(textX, textY, 0.0f));
        // The clip box spans the text's width and 9 / 1.8 = 5 GUI units of height, run through the
        // current pose so any transform on the stack is included.
        Vector3f bottomRight = matrix.transformPosition(
            new Vector3f(textX + textWidth, textY + 9.0f / 1.8f, 0.0f));
        // Multiplies GUI coordinates by the GUI scale to get window pixels, e.g. 5 units at scale
        // 2 become a 10-pixel-tall clip.
        topLeft.mul(guiScale);
        bottomRight.mul(guiScale);
        int scissorHeight = (int)(bottomRight.y - topLeft.y);
        int scissorWidth = (int)(bottomRight.x - topLeft.x);
        // Scissor boxes are measured from the bottom of the window, so the top edge is flipped
        // against the window height.
        RenderSystem.enableScissor(
            (int)topLeft.x,
            window.getHeight() - (int)topLeft.y - scissorHeight,
            scissorWidth,
            scissorHeight);
        // Redraws the upper part of the title in gold, clipped by the scissor, over the dark gold pass.
        graphics.drawString(font, title, textX, textY, FILMCRAFT_TITLE_GOLD, false);
        // Disabling the scissor and popping the pose keep later drawing from being clipped or
        // shifted forward.
        RenderSystem.disableScissor();
        pose.popPose();
    }
}

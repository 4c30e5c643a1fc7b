// Stand-in for Minecraft's GuiGraphics: draws nothing, but keeps the text, blits, fills, items and tooltips it was given so tests can read them back.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public record DrawnText(String text, int x, int y, int color, boolean shadow) {}
    /**
     * Keeps neither the source region size, the texture size nor a z offset, so a stretched blit
     * records only where and how large it is drawn.
     */
    public record Blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v) {}
    public record Fill(int minX, int minY, int maxX, int maxY, int color) {}
    public record DrawnItem(ItemStack stack, int x, int y) {}

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Blit> blits = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private final List<List<String>> tooltips = new ArrayList<>();
    private int scissorDepth;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public List<DrawnText> texts() { return texts; }
    public List<Blit> blits() { return blits; }
    public List<Fill> fills() { return fills; }
    public List<DrawnItem> items() { return items; }
    public List<List<String>> tooltips() { return tooltips; }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    /**
     * Both do nothing here; in Minecraft flush draws the batched buffers and setColor tints the
     * shader colour.
     */
    public void flush() {}
    public void setColor(float red, float green, float blue, float alpha) {}

    /**
     * Only counts nesting and clips nothing, so draws outside the rectangle are still recorded,
     * unlike Minecraft's scissor, which restricts drawing.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) { scissorDepth++; }
    public void disableScissor() {
        if (scissorDepth == 0) throw new IllegalStateException("Scissor stack underflow");
        scissorDepth--;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fills.add(new Fill(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY), color));
    }

    /**
     * Records a flat fill of colorFrom and drops colorTo, where Minecraft draws a vertical
     * gradient.
     */
    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        fill(minX, minY, maxX, maxY, colorFrom);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        texts.add(new DrawnText(text, x, y, color, dropShadow));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plainText(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.plainText(text), x, y, color);
    }

    /** The whole sprite stretched over width x height. */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        blits.add(new Blit(sprite, x, y, width, height, 0.0F, 0.0F));
    }

    /** The part of the sprite at (uPosition, vPosition) of size width x height, out of a sprite of textureWidth x textureHeight. */
    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int uPosition, int vPosition,
                           int x, int y, int width, int height) {
        blits.add(new Blit(sprite, x, y, width, height, uPosition, vPosition));
    }

    /** A 256x256 texture, drawn at 1:1. */
    public void blit(ResourceLocation atlasLocation, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
        blit(atlasLocation, x, y, 0, uOffset, vOffset, uWidth, vHeight, 256, 256);
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, int blitOffset, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(atlasLocation, x, y, uWidth, vHeight, uOffset, vOffset, uWidth, vHeight, textureWidth, textureHeight);
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, float uOffset, float vOffset, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(atlasLocation, x, y, width, height, uOffset, vOffset, width, height, textureWidth, textureHeight);
    }

    /** The texture region (uOffset, vOffset, uWidth x vHeight) stretched over width x height at (x, y). */
    public void blit(ResourceLocation atlasLocation, int x, int y, int width, int height, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blits.add(new Blit(atlasLocation, x, y, width, height, uOffset, vOffset));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) items.add(new DrawnItem(stack, x, y));
    }

    /**
     * Draws only the stack count, without the durability bar or cooldown overlay Minecraft's
     * method also draws.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (!stack.isEmpty() && stack.getCount() != 1) drawString(font, String.valueOf(stack.getCount()), x + 17 - font.width(String.valueOf(stack.getCount())), y + 9, 0xFFFFFF, true);
    }

    /**
     * Records only the hover name, not the full item tooltip lines Minecraft would show.
     */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderTooltip(font, stack.getHoverName(), mouseX, mouseY);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        tooltips.add(List.of(text.getString()));
    }

    public void renderComponentTooltip(Font font, List<Component> tooltipLines, int mouseX, int mouseY) {
        tooltips.add(tooltipLines.stream().map(Component::getString).toList());
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> tooltipLines, int mouseX, int mouseY) {
        tooltips.add(tooltipLines.stream().map(line -> Font.plainText(line)).toList());
    }
}

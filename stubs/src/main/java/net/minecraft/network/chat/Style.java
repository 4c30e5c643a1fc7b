// Stand-in for Minecraft's Style: colour, format flags, click event and font of chat text; unset values inherit.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/**
 * Each with method returns a new Style and leaves this one unchanged; a null field means unset, so
 * the flag getters read null as false and getFont falls back to DEFAULT_FONT. applyTo fills this
 * style's unset fields from the parent, and returns the other side as it is when either one is
 * EMPTY by identity. Unlike Minecraft's Style, this stub has no hover event, so no method sets,
 * compares or inherits one.
 */
public final class Style {
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final String insertion;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, String insertion, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.insertion = insertion;
        this.font = font;
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public String getInsertion() {
        return insertion;
    }

    public ResourceLocation getFont() {
        return font != null ? font : DEFAULT_FONT;
    }

    public Style withColor(TextColor newColor) {
        return new Style(newColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion, font);
    }

    public Style withColor(ChatFormatting formatting) {
        return withColor(formatting != null ? TextColor.fromLegacyFormat(formatting) : null);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, insertion, font);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, insertion, font);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, insertion, font);
    }

    public Style withStrikethrough(Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent, insertion, font);
    }

    public Style withObfuscated(Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent, insertion, font);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event, insertion, font);
    }

    public Style withInsertion(String value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, value, font);
    }

    public Style withFont(ResourceLocation value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion, value);
    }

    /** A colour replaces the colour; a format sets its flag; RESET clears everything. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return style;
    }

    /** This style's set values over the parent's. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, insertion != null ? insertion : parent.insertion,
                font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style style && Objects.equals(color, style.color) && Objects.equals(bold, style.bold)
                && Objects.equals(italic, style.italic) && Objects.equals(underlined, style.underlined)
                && Objects.equals(strikethrough, style.strikethrough) && Objects.equals(obfuscated, style.obfuscated)
                && Objects.equals(clickEvent, style.clickEvent) && Objects.equals(insertion, style.insertion)
                && Objects.equals(font, style.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion, font);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        if (color != null) builder.append("color=").append(color).append(',');
        if (bold != null) builder.append("bold=").append(bold).append(',');
        if (italic != null) builder.append("italic=").append(italic).append(',');
        if (underlined != null) builder.append("underlined=").append(underlined).append(',');
        if (strikethrough != null) builder.append("strikethrough=").append(strikethrough).append(',');
        if (obfuscated != null) builder.append("obfuscated=").append(obfuscated).append(',');
        if (clickEvent != null) builder.append("clickEvent=").append(clickEvent).append(',');
        if (insertion != null) builder.append("insertion=").append(insertion).append(',');
        if (font != null) builder.append("font=").append(font).append(',');
        if (builder.length() > 1) builder.setLength(builder.length() - 1);
        return builder.append('}').toString();
    }
}

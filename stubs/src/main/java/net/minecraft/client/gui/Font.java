// Stand-in for Minecraft's Font: a fixed-width text measure (6 px a character, 9 px a line) with vanilla-style word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    private record StyledChar(int codePoint, Style style) {}

    public int width(String text) {
        // Every code point counts 6 px, including section-sign formatting codes and bold text,
        // whereas Minecraft's Font uses each glyph's own width and skips formatting codes.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plainText(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Splits at line breaks, then wraps each line at the last space that keeps it within maxWidth (or mid-word when none). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<StyledChar> chars = new ArrayList<>();
        flatten(text, Style.EMPTY, chars);
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<StyledChar> line = new ArrayList<>();
        int lastSpace = -1;
        for (StyledChar c : chars) {
            if (c.codePoint() == '\n') {
                lines.add(sequence(line));
                line = new ArrayList<>();
                lastSpace = -1;
                continue;
            }
            line.add(c);
            if (c.codePoint() == ' ') lastSpace = line.size() - 1;
            if (line.size() > perLine) {
                int cut = lastSpace > 0 ? lastSpace : line.size() - 1;
                lines.add(sequence(line.subList(0, cut)));
                List<StyledChar> rest = new ArrayList<>(line.subList(lastSpace > 0 ? cut + 1 : cut, line.size()));
                line = rest;
                lastSpace = -1;
                for (int i = 0; i < line.size(); i++) if (line.get(i).codePoint() == ' ') lastSpace = i;
            }
        }
        lines.add(sequence(line));
        return lines;
    }

    /** The plain characters of a laid-out line. */
    public static String plainText(FormattedCharSequence text) {
        StringBuilder builder = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }

    private static void flatten(Component component, Style parent, List<StyledChar> out) {
        Style style = component.getStyle().applyTo(parent);
        String own = component.getContents().resolve();
        own.codePoints().forEach(codePoint -> out.add(new StyledChar(codePoint, style)));
        for (Component sibling : component.getSiblings()) flatten(sibling, style, out);
    }

    private static FormattedCharSequence sequence(List<StyledChar> chars) {
        List<StyledChar> copy = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) {
                if (!sink.accept(i, copy.get(i).style(), copy.get(i).codePoint())) return false;
            }
            return true;
        };
    }
}

// Stand-in for Minecraft's EditBox: a one-line text field with vanilla editing (typing, Backspace/Delete, arrows, Home/End, Ctrl+A selection, length limit, filter, responder); setTextShadow(boolean) as the mod expects.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

public class EditBox extends AbstractWidget {
    public static final int DEFAULT_TEXT_COLOR = 14737632;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textColorUneditable = 7368816;
    private boolean textShadow = true;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox editBox, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (editBox != null) setValue(editBox.getValue());
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(text);
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void insertText(String textToWrite) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        if (room <= 0) return;
        String text = StringUtil.filterText(textToWrite);
        if (room < text.length()) text = text.substring(0, room);
        String result = new StringBuilder(value).replace(start, end, text).toString();
        if (!filter.test(result)) return;
        value = result;
        setCursorPosition(start + text.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) deleteWords(count);
        else deleteChars(count);
    }

    public void deleteWords(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) insertText("");
        else deleteCharsToPos(getWordPosition(count));
    }

    public void deleteChars(int count) {
        deleteCharsToPos(getCursorPos(count));
    }

    public void deleteCharsToPos(int pos) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(pos, cursorPos);
        int end = Math.max(pos, cursorPos);
        if (start == end) return;
        String result = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(result)) return;
        value = result;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public int getWordPosition(int numWords) {
        int pos = cursorPos;
        boolean backwards = numWords < 0;
        for (int n = 0; n < Math.abs(numWords); n++) {
            if (!backwards) {
                int space = value.indexOf(' ', pos);
                pos = space == -1 ? value.length() : space;
                while (pos < value.length() && value.charAt(pos) == ' ') pos++;
            } else {
                while (pos > 0 && value.charAt(pos - 1) == ' ') pos--;
                while (pos > 0 && value.charAt(pos - 1) != ' ') pos--;
            }
        }
        return pos;
    }

    public void moveCursor(int delta, boolean select) { moveCursorTo(getCursorPos(delta), select); }

    /**
     * Moves by UTF-16 chars, so an arrow key or Backspace can stop inside a surrogate pair;
     * Minecraft's EditBox steps by code points here.
     */
    private int getCursorPos(int delta) {
        return Math.max(0, Math.min(value.length(), cursorPos + delta));
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void setCursorPosition(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }
    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }
    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }
    public int getCursorPosition() { return cursorPos; }
    public void setHighlightPos(int pos) { highlightPos = Math.max(0, Math.min(value.length(), pos)); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Select-all is the only Ctrl shortcut handled here; Minecraft's EditBox also copies, cuts
        // and pastes with Ctrl+C, Ctrl+X and Ctrl+V.
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        switch (keyCode) {
            case 259 -> { if (isEditable) deleteText(-1); return true; }
            case 261 -> { if (isEditable) deleteText(1); return true; }
            case 262 -> {
                if (Screen.hasControlDown()) moveCursorTo(getWordPosition(1), Screen.hasShiftDown());
                else moveCursor(1, Screen.hasShiftDown());
                return true;
            }
            case 263 -> {
                if (Screen.hasControlDown()) moveCursorTo(getWordPosition(-1), Screen.hasShiftDown());
                else moveCursor(-1, Screen.hasShiftDown());
                return true;
            }
            case 268 -> { moveCursorToStart(Screen.hasShiftDown()); return true; }
            case 269 -> { moveCursorToEnd(Screen.hasShiftDown()); return true; }
            default -> { return false; }
        }
    }

    public boolean canConsumeInput() { return isVisible() && isFocused() && isEditable(); }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (StringUtil.isAllowedChatCharacter(codePoint)) {
            if (isEditable) insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int textX = bordered ? getX() + 4 : getX();
        int offset = (int) Math.floor(mouseX) - textX;
        // The stub keeps no scroll offset, so the click is measured from the first character of
        // the value; Minecraft's EditBox measures from the first character still visible after
        // scrolling.
        moveCursorTo(font.plainSubstrByWidth(value, Math.max(0, offset)).length(), Screen.hasShiftDown());
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws only the text or the hint; Minecraft's EditBox also draws the border and
        // background when bordered, the blinking cursor and the selection highlight, and clips the
        // text to the box width.
        if (!isVisible()) return;
        int color = isEditable ? textColor : textColorUneditable;
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        if (!value.isEmpty()) guiGraphics.drawString(font, value, textX, textY, color, textShadow);
        else if (hint != null && !isFocused()) guiGraphics.drawString(font, hint, textX, textY, color, textShadow);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public boolean isBordered() { return bordered; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setTextColorUneditable(int color) { this.textColorUneditable = color; }
    public void setTextShadow(boolean textShadow) { this.textShadow = textShadow; }
    public boolean isEditable() { return isEditable; }
    public void setEditable(boolean enabled) { this.isEditable = enabled; }
    public void setCanLoseFocus(boolean canLoseFocus) { this.canLoseFocus = canLoseFocus; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) super.setFocused(focused);
    }
}

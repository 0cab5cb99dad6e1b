// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a single-line text field with cursor, selection, filter and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int cursorPos;
    private int highlightPos;
    private Predicate<String> filter = s -> true;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        highlightPos = cursorPos;
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(pos, value.length()));
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        cursorPos = Math.max(0, Math.min(pos, value.length()));
        if (!extendSelection) {
            highlightPos = cursorPos;
        }
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChar(c)) {
                clean.append(c);
            }
        }
        int room = maxLength - value.length() + (end - start);
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, start) + insert + value.substring(end);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        moveCursorTo(start + insert.length(), false);
        onValueChange(value);
    }

    public void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(cursorPos + count, value.length()));
        int start = Math.min(cursorPos, target);
        int end = Math.max(cursorPos, target);
        if (start == end) {
            return;
        }
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    private void onValueChange(String newValue) {
        if (responder != null) {
            responder.accept(newValue);
        }
    }

    private static boolean isAllowedChar(char c) {
        // The section sign passes this check here, whereas Minecraft's EditBox filters with the
        // chat-character rule, which drops it along with control characters and DEL.
        return c >= ' ' && c != 127;
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean shift = (modifiers & 1) != 0;
        boolean ctrl = (modifiers & 2) != 0;
        // Only Ctrl+A and plain editing keys are handled, whereas Minecraft's EditBox also copies,
        // cuts and pastes with Ctrl+C, X and V, and moves or deletes by word with Ctrl.
        switch (keyCode) {
            case 65 -> {
                if (!ctrl) {
                    return false;
                }
                moveCursorTo(value.length(), false);
                setHighlightPos(0);
                return true;
            }
            case 259 -> {
                deleteChars(-1);
                return true;
            }
            case 261 -> {
                deleteChars(1);
                return true;
            }
            case 262 -> {
                moveCursorTo(cursorPos + 1, shift);
                return true;
            }
            case 263 -> {
                moveCursorTo(cursorPos - 1, shift);
                return true;
            }
            case 268 -> {
                moveCursorTo(0, shift);
                return true;
            }
            case 269 -> {
                moveCursorTo(value.length(), shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChar(codePoint)) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The offset is measured from the first character because this stub keeps no scroll
        // position, whereas Minecraft's EditBox adds the scrolled-off prefix, so a click in a
        // scrolled field lands on a different character here.
        int offset = (int) mouseX - getX() - (bordered ? 4 : 0);
        moveCursorTo(font.plainSubstrByWidth(value, offset).length(), Screen.hasShiftDown());
    }

    /**
     * Draws nothing, whereas Minecraft's EditBox draws its border, text, cursor and selection.
     */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures text with per-character widths (drawing happens elsewhere).
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            total += charWidth(cp);
            i += Character.charCount(cp);
        }
        return total;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Queues text into the buffers (draws nothing here); returns the x just past the text. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffer, DisplayMode displayMode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int total = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            total += charWidth(cp);
            if (total > maxWidth) {
                break;
            }
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** Advance of one character in GUI pixels, glyph plus one pixel of spacing. */
    private static int charWidth(int cp) {
        if (cp < ' ') {
            return 0;
        }
        return switch (cp) {
            case '.', ',', ':', ';', '!', '|', '\'', 'i' -> 2;
            case 'l', '`' -> 3;
            case ' ', 'I', 't', '[', ']' -> 4;
            case 'f', 'k', '<', '>', '(', ')', '{', '}', '*', '"' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }

    public enum DisplayMode {
        NORMAL
    }
}

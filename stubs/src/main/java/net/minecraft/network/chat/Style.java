// Stand-in for Minecraft's net.minecraft.network.chat.Style: colour and formatting of a text.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    /**
     * Only colour and formats are kept; Minecraft's Style also holds click and hover events, an
     * insertion and a font, none of which take part in equals here.
     */
    private final Integer color;
    private final Set<ChatFormatting> formats;

    private Style(Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public Integer getColor() {
        return color;
    }

    public Style withColor(int rgb) {
        return new Style(rgb, formats);
    }

    public Style withColor(ChatFormatting format) {
        return applyFormat(format);
    }

    private Style toggle(ChatFormatting f, boolean on) {
        Set<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        if (on) set.add(f); else set.remove(f);
        return new Style(color, set);
    }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        return format.isColor() ? new Style(format.getColor(), formats) : toggle(format, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(s.color, color) && s.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, formats);
    }
}

// Stand-in for Minecraft's net.minecraft.network.chat.Component: a piece of (possibly translatable) text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The text of this component alone, without its siblings: the literal text, or the translation key with its arguments. */
    String getContentsText();

    Style getStyle();

    List<Component> getSiblings();

    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsText());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContentsText(), null, new Object[0]).setStyle(getStyle());
        getSiblings().forEach(c::append);
        return c;
    }

    default MutableComponent plainCopy() {
        return new MutableComponent(getContentsText(), null, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}

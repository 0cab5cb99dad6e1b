// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: input key identifiers.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final Key UNKNOWN = new Key(-1);
    public static final int CURSOR_NORMAL = 212993;

    /** Sets the cursor mode and places the cursor; the stand-in only moves the client's cursor. */
    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
        net.minecraft.client.Minecraft.getInstance().mouseHandler.setPosition(x, y);
    }

    public static final class Key {
        private final int value;

        public Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}

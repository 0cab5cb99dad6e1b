// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: input key identifiers.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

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

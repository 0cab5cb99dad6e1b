// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: GUI-scaled size and the keys a host holds down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private int guiScaledWidth;
    private int guiScaledHeight;
    private final Set<Integer> keysDown = new HashSet<>();

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    /** The native window handle; the stand-in has a single window. */
    public long getWindow() {
        return 1L;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public void setKeyDown(int keyCode, boolean down) {
        if (down) {
            keysDown.add(keyCode);
        } else {
            keysDown.remove(keyCode);
        }
    }

    public boolean isKeyDown(int keyCode) {
        return keysDown.contains(keyCode);
    }
}

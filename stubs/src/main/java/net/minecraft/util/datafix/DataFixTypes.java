// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: kinds of saved data the game can upgrade (no upgrades here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    SAVED_DATA_COMMAND_STORAGE
}

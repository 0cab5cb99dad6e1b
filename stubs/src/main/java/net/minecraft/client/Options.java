// Stand-in for Minecraft's net.minecraft.client.Options: client settings the mod reads, and the registered key mappings.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public KeyMapping[] keyMappings = new KeyMapping[0];
}

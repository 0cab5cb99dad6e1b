// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: all registries, here the built-in ones.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}

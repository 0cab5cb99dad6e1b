// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.language.IModInfo: descriptive data of a loaded mod.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}

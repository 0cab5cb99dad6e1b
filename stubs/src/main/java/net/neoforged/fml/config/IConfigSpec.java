// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: a config definition that can be loaded.
package net.neoforged.fml.config;

public interface IConfigSpec {
    // Loads the config: every value starts answering its default.
    void load();

    boolean isLoaded();
}

// Stand-in for FML's net.neoforged.fml.loading.FMLPaths: well-known folders; the host may point them elsewhere.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private Path path;

    FMLPaths(String relative) {
        this.path = Path.of(relative).toAbsolutePath();
    }

    public Path get() {
        return path;
    }

    public void set(Path path) {
        this.path = path;
    }
}

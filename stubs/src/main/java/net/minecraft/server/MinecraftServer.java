// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the server owning the levels.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess;

    public MinecraftServer() {
        this(RegistryAccess.BUILT_IN);
    }

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Called by each new ServerLevel. */
    public void addLevel(ServerLevel level) {
        // A second level for the same dimension throws here; Minecraft's server creates and holds
        // its levels itself and has no such method.
        if (levels.putIfAbsent(level.dimension(), level) != null) {
            throw new IllegalStateException("The server already has a level " + level.dimension().location());
        }
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    @Nullable
    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }
}

// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server side level with players and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
        // Constructing a level registers it with its server here, unlike Minecraft, where the
        // server builds its own levels.
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public void addNewPlayer(ServerPlayer player) {
        player.setLevel(this);
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}

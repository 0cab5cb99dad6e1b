// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; sends packets to its client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    /** Every packet sent through this connection, oldest first. */
    private final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    /**
     * Sends a packet. A block entity data packet is handled as the client would: the block entity at its position in the
     * client player's level (when the host set one) loads the tag.
     */
    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        if (packet instanceof ClientboundBlockEntityDataPacket data && player.clientPlayer != null) {
            BlockEntity be = player.clientPlayer.level().getBlockEntity(data.getPos());
            if (be != null && be.getType() == data.getType()) {
                be.onDataPacket(connection, data, server.registryAccess());
            }
        }
    }
}

/*
 * Backs a slotless screen that shows live statistics for one storage network, identified by UUID
 * and opened through a wireless transmitter. On the server, broadcastChanges counts its calls and
 * on every twentieth call builds a snapshot from the network's stats tracker and sends it to the
 * player in a packet tagged with this menu's container id. On the client, receiveStats stores the
 * incoming snapshot and getStats hands the latest one to the screen. The buffer constructor must
 * read the UUID, block position and range in the same order the opening side writes them.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.UUID;

import javax.annotation.Nonnull;

import net.solvetro.greatstorage.api.network.NetworkStatsSnapshot;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.packet.NetworkStatsUpdatePacket;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class WirelessStatsMenu extends AbstractContainerMenu implements NetworkStatsUpdatePacket.StatsReceiver {

    private final UUID networkId;
    private final BlockPos transmitterPos;
    private final int transmitterRange;
    private final Player player;

    /**
     * Counts broadcastChanges calls since the last send and returns to zero on each send, so stats
     * go out once per STATS_SYNC_INTERVAL calls.
     */
    private int statsSyncTick = 0;
    private static final int STATS_SYNC_INTERVAL = 20;
    /**
     * Starts as EMPTY, so getStats has a value to return before the first packet arrives.
     */
    private NetworkStatsSnapshot latestStats = NetworkStatsSnapshot.EMPTY;

    /**
     * Client-side constructor: the UUID, block position and varint range are read in that order,
     * matching what the opening side wrote.
     */
    public WirelessStatsMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(GreatStorageModMenus.WIRELESS_STATS.get(), id);
        this.networkId = buf.readUUID();
        this.transmitterPos = buf.readBlockPos();
        this.transmitterRange = buf.readVarInt();
        this.player = playerInv.player;
    }

    public WirelessStatsMenu(int id, Inventory playerInv, UUID networkId, BlockPos transmitterPos, int range) {
        super(GreatStorageModMenus.WIRELESS_STATS.get(), id);
        this.networkId = networkId;
        this.transmitterPos = transmitterPos;
        this.transmitterRange = range;
        this.player = playerInv.player;
    }

    public static MenuProvider createProvider(UUID networkId, BlockPos transmitterPos, int range) {
        return new SimpleMenuProvider(
                (id, inv, player) -> new WirelessStatsMenu(id, inv, networkId, transmitterPos, range),
                Component.translatable("gui.great_storage.controller.tab.stats"));
    }

    public UUID getNetworkId() {
        return this.networkId;
    }

    public BlockPos getTransmitterPos() {
        return this.transmitterPos;
    }

    public int getTransmitterRange() {
        return this.transmitterRange;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (++statsSyncTick >= STATS_SYNC_INTERVAL) {
            statsSyncTick = 0;
            // If no network has this id, or the result is not a Network, no snapshot is built and
            // this round is skipped until the counter fills again.
            Object network = NetworkManager.get().getNetwork(this.networkId);
            if (network instanceof Network net) {
                NetworkStatsSnapshot snapshot = net.getStatsTracker().buildSnapshot();
                // Only a server player receives the packet; the container id lets the client
                // deliver the snapshot to this menu.
                if (this.player instanceof ServerPlayer sp) {
                    PacketDistributor.sendToPlayer(sp, new NetworkStatsUpdatePacket(this.containerId, snapshot));
                }
            }
        }
    }

    public NetworkStatsSnapshot getStats() {
        return this.latestStats;
    }

    @Override
    public void receiveStats(NetworkStatsSnapshot stats) {
        this.latestStats = stats;
    }

    /**
     * Always true, so this menu is never closed for distance or lost access.
     */
    @Override
    public boolean stillValid(@Nonnull Player player) {
        return true;
    }

    /**
     * There are no slots, so shift-clicking never moves anything.
     */
    @Override
    @Nonnull
    public ItemStack quickMoveStack(@Nonnull Player player, int index) {
        return ItemStack.EMPTY;
    }
}

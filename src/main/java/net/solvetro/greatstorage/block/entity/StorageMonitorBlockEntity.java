/*
 * Tracks how many of one chosen item the attached storage network holds, and shows that count on
 * clients. On the server, each tick call scans the network's item channel for the monitored item
 * and stores the result in cachedAmount. Every SYNC_INTERVAL calls it sends a block update, whose
 * update tag carries the item and the count to clients. setNetwork and network state changes copy
 * the network's active flag onto the block's ACTIVE property. The monitored item and the last
 * count are saved to NBT and read back on load.
 */
package net.solvetro.greatstorage.block.entity;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.StorageMonitorBlock;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class StorageMonitorBlockEntity extends BlockEntity implements INetworkNode {
    private static final int ENERGY_COST = 2;
    /**
     * With tick called once per game tick, clients get a fresh count about once a second.
     */
    private static final int SYNC_INTERVAL = 20; // sync cached amount every 20 ticks
    @Nullable
    private INetwork network;
    /**
     * Once true, syncActiveState returns early, so a block being torn down never has its ACTIVE
     * property rewritten.
     */
    private boolean removing = false;
    /**
     * Holds either EMPTY, meaning nothing is monitored, or a single-item copy used only for its
     * identity.
     */
    private ItemStack monitoredItem = ItemStack.EMPTY;
    private long cachedAmount = 0;
    private int syncTimer = 0;

    public StorageMonitorBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.STORAGE_MONITOR.get(), pos, state);
    }

    public void markRemoving() { this.removing = true; }

    public ItemStack getMonitoredItem() { return monitoredItem; }

    public void setMonitoredItem(ItemStack stack) {
        // Keeping a count-1 copy means a player's stack of 64 stores one item, and later edits to
        // that stack do not reach this field.
        this.monitoredItem = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        // Clears the old item's count so it is not shown next to the new item before the next tick
        // recounts.
        this.cachedAmount = 0;
        setChanged();
        // Syncs at once rather than waiting up to 20 ticks for the timer.
        syncToClients();
    }

    public long getCachedAmount() { return cachedAmount; }

    public void tick(Level level, BlockPos pos, BlockState state) {
        // Only the server counts; clients get the count through the update tag.
        if (level.isClientSide) return;

        if (network != null && network.isActive() && !monitoredItem.isEmpty()) {
            var key = ItemStorageKey.of(monitoredItem);
            // Update cached amount
            cachedAmount = 0;
            for (var stack : network.getStorage().getStored(ItemStorageChannel.INSTANCE)) {
                if (key.equals(stack.resource())) {
                    cachedAmount = stack.count();
                    break;
                }
            }
        } else {
            // No network, an inactive network or no monitored item all show 0.
            cachedAmount = 0;
        }

        // Periodically sync to clients
        syncTimer++;
        // syncTimer counts 1, 2, …, 20; at 20 it resets to 0 and a sync is sent, so one update
        // goes out per 20 calls.
        if (syncTimer >= SYNC_INTERVAL) {
            syncTimer = 0;
            syncToClients();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide) return;
        // A freshly loaded entity with no network hands the first neighbour node that has one to
        // NetworkManager.splitNetwork, then stops looking; with no such neighbour it stays
        // detached.
        if (network == null) {
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
                if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, node.getNetwork());
                    return;
                }
            }
        }
    }

    @Override
    public void setRemoved() {
        // Set before removeNode so any syncActiveState reached during detachment returns early.
        this.removing = true;
        if (network instanceof Network net) net.removeNode(this);
        super.setRemoved();
    }

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Nullable @Override public INetwork getNetwork() { return network; }
    @Override
    public void setNetwork(@Nullable INetwork network) {
        this.network = network;
        syncActiveState();
    }

    @Override
    public void onNetworkStateChanged(boolean active) { syncActiveState(); }

    @Override public int getEnergyUsage() { return ENERGY_COST; }

    private void syncActiveState() {
        // Flag 2 in setBlock sends the change to clients.
        if (level == null || level.isClientSide || removing) return;
        boolean active = network != null && network.isActive();
        BlockState state = getBlockState();
        // Writes the block state only when ACTIVE actually differs, avoiding needless block
        // updates.
        if (state.getValue(StorageMonitorBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(StorageMonitorBlock.ACTIVE, active), 2);
        }
    }

    private void syncToClients() {
        if (level != null && !level.isClientSide) {
            var state = getBlockState();
            // Passing the same state as old and new only triggers a client refresh through
            // getUpdatePacket and getUpdateTag.
            level.sendBlockUpdated(worldPosition, state, state, 2);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        var tag = super.getUpdateTag(provider);
        // The item tag is left out when nothing is monitored, so clients reading this tag in
        // loadAdditional fall back to EMPTY.
        if (!monitoredItem.isEmpty()) {
            tag.put("MonitoredItem", monitoredItem.save(provider));
        }
        tag.putLong("CachedAmount", cachedAmount);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (!monitoredItem.isEmpty()) {
            tag.put("MonitoredItem", monitoredItem.save(provider));
        }
        tag.putLong("CachedAmount", cachedAmount);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.contains("MonitoredItem")) {
            this.monitoredItem = ItemStack.parse(provider, tag.getCompound("MonitoredItem")).orElse(ItemStack.EMPTY);
        } else {
            this.monitoredItem = ItemStack.EMPTY;
        }
        // getLong yields 0 when the key is absent.
        this.cachedAmount = tag.getLong("CachedAmount");
    }
}

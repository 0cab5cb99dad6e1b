/*
 * Acts as the root of a storage network. On server load, and on every tick while it has no
 * network, it asks NetworkManager to form one at its position. While the network is active it
 * ticks it, copies the network's activity onto the block's ACTIVE property and broadcasts changes
 * in activity to the nodes. It also keeps a networkId and an optional owner, both saved to NBT.
 * Removing the block entity destroys its network.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.CreativeControllerBlock;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeControllerBlockEntity extends BlockEntity implements INetworkNode {
    @Nullable private INetwork network;
    /**
     * Not saved, so after a reload it starts false and an active network causes one broadcast on
     * the first active tick.
     */
    private boolean lastNetworkActive = false;
    /**
     * A new entity gets a random id; loadAdditional replaces it with the saved one, so the id
     * stays the same across reloads.
     */
    private java.util.UUID networkId = java.util.UUID.randomUUID();
    @Nullable private UUID ownerUUID;
    @Nullable private String ownerName;

    public CreativeControllerBlockEntity(BlockPos pos, BlockState blockState) {
        super(GreatStorageModBlockEntities.CREATIVE_CONTROLLER.get(), pos, blockState);
    }

    /** Returns this controller's persistent network identifier. */
    public java.util.UUID getNetworkId() { return networkId; }

    /** The UUID of the owning player, or null if not yet set. */
    @Nullable public UUID getOwnerUUID() { return ownerUUID; }

    /** The name of the owning player, or null if not yet set. */
    @Nullable public String getOwnerName() { return ownerName; }

    /** Records the given player as owner. */
    public void setOwner(Player player) {
        this.ownerUUID  = player.getUUID();
        this.ownerName  = player.getGameProfile().getName();
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide || network != null) return;
        // Unlike the terminal, this forms a network at its own position instead of looking at
        // neighbours.
        NetworkManager.get().formNetworkAt(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        if (network != null) NetworkManager.get().destroyNetwork(network);
        super.setRemoved();
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) return;
        // Ensure network stays formed
        if (network == null) {
            // This retries on every tick for as long as no network has been assigned.
            NetworkManager.get().formNetworkAt(level, pos);
        } else if (network.isActive()) {
            network.tick();
        }
        // Sync block visual state from network active flag.
        boolean shouldBeActive = network != null && network.isActive();
        if (state.getValue(CreativeControllerBlock.ACTIVE) != shouldBeActive) {
            level.setBlock(pos, state.setValue(CreativeControllerBlock.ACTIVE, shouldBeActive), 2);
        }
        // Broadcast state changes to network nodes
        if (shouldBeActive != lastNetworkActive) {
            lastNetworkActive = shouldBeActive;
            // lastNetworkActive is updated even when the network is not a concrete Network, so the
            // broadcast is skipped for that change.
            if (network instanceof Network concreteNetwork)
                concreteNetwork.broadcastStateChange(shouldBeActive);
        }
    }

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Nullable @Override public INetwork getNetwork() { return network; }
    /**
     * Unlike the terminal, no block state is written here; tick updates ACTIVE on its next run.
     */
    @Override public void setNetwork(@Nullable INetwork network) { this.network = network; }
    // Controller doesn't consume energy
    @Override public int getEnergyUsage() { return 0; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putUUID("NetworkId", networkId);
        // The name is only written together with the UUID, and loadAdditional reads it the same
        // way, so a name without a UUID is never kept.
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
            if (ownerName != null) tag.putString("OwnerName", ownerName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A tag without NetworkId keeps the random id made at construction.
        if (tag.hasUUID("NetworkId")) networkId = tag.getUUID("NetworkId");
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
            if (tag.contains("OwnerName")) ownerName = tag.getString("OwnerName");
        }
    }
}

/*
 * Bridges an Ars Nouveau source jar to the storage network. It holds no source itself: every read,
 * insert and extract is routed to the aggregated source provider of the connected network, with
 * each insert or extract capped at TRANSFER_RATE. On server load it registers a provider with Ars
 * Nouveau's SourceManager so transfers can find it. If it has no network yet, it hands the first
 * networked neighbour's network to NetworkManager. The ACTIVE block state property follows the
 * network's active flag. The removing flag freezes state updates and node removal once teardown
 * starts.
 */
package net.solvetro.greatstorage.compat.arsnouveau.block;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.api.source.ISourceTile;
import com.hollingsworth.arsnouveau.api.source.ISpecialSourceProvider;
import com.hollingsworth.arsnouveau.api.source.SourceManager;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.compat.arsnouveau.ArsNouveauCompat;
import net.solvetro.greatstorage.compat.arsnouveau.storage.ISourceStorageProvider;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity for Network Source Jar
 * Implements ISourceTile to expose source storage capability to Ars Nouveau
 *
 * This block entity:
 * - Provides source storage capacity equal to the network's aggregated capacity
 * - Inserts received source into, and extracts requested source from, the network's storage
 */
public class NetworkSourceJarBlockEntity extends BlockEntity implements INetworkNode, ISourceTile {

    // Maximum source moved per insert or extract operation
    private static final int TRANSFER_RATE = 10000;

    /**
     * Assigned through setNetwork. Source access works only when this is a Network instance that
     * reports active; any other INetwork, or an inactive one, makes every source query answer 0 or
     * false.
     */
    private INetwork network;
    /**
     * Once set by markRemoving, it blocks ACTIVE writes in syncActiveState, makes the provider
     * invalid, and makes setRemoved skip removeNode.
     */
    private boolean removing = false;
    /**
     * Guards against adding the same provider twice if onLoad runs more than once on this
     * instance; it is not saved, so a freshly loaded entity registers again.
     */
    private boolean registeredWithSourceManager = false;

    /**
     * ISpecialSourceProvider for SourceManager registration.
     * This enables Ars Nouveau's source transfer system to find this block entity.
     */
    private final ISpecialSourceProvider sourceProvider = new ISpecialSourceProvider() {
        public ISourceTile getSource() {
            return NetworkSourceJarBlockEntity.this;
        }

        public boolean isValid() {
            // Comparing the level's block entity at this position by identity means a different
            // entity placed at the same spot invalidates this stale provider.
            return !isRemoved() && !removing && level != null
                    && level.getBlockEntity(worldPosition) == NetworkSourceJarBlockEntity.this;
        }

        public BlockPos getCurrentPos() {
            return worldPosition;
        }
    };

    /**
     * ISourceCap implementation that exposes network's aggregated source storage.
     */
    private final ISourceCap sourceCap = new ISourceCap() {
        public boolean canAcceptSource(int amount) {
            // The amount is ignored, so this stays true even when the network is full;
            // receiveSource reports how much actually went in.
            return getNetworkProvider() != null;
        }

        public boolean canProvideSource(int amount) {
            return getNetworkProvider() != null;
        }

        public int getMaxExtract() {
            return TRANSFER_RATE;
        }

        public int getMaxReceive() {
            return TRANSFER_RATE;
        }

        @Override
        public int getSource() {
            var provider = getNetworkProvider();
            // The value is clamped to Integer.MAX_VALUE before the int cast, so a network holding
            // 3,000,000,000 reports 2,147,483,647 instead of wrapping to a negative number.
            return provider != null ? (int) Math.min(provider.getSourceStored(), Integer.MAX_VALUE) : 0;
        }

        @Override
        public int getSourceCapacity() {
            // Return the network's aggregated capacity
            var provider = getNetworkProvider();
            return provider != null ? (int) Math.min(provider.getSourceCapacity(), Integer.MAX_VALUE) : 0;
        }

        // Writes are ignored because the numbers shown here are derived from the network on every
        // call.
        public void setSource(int source) {
            // Read-only - network manages its own storage
        }

        public void setMaxSource(int maxSource) {
            // Read-only
        }

        @Override
        public int receiveSource(int amount, boolean simulate) {
            var provider = getNetworkProvider();
            if (provider == null || amount <= 0) return 0;
            // The request is capped per call: asking for 25,000 forwards 10,000 to the provider.
            // The return is whatever the provider accepted, and simulate is passed through so a
            // dry run changes nothing.
            return (int) provider.insertSource(Math.min(amount, TRANSFER_RATE), simulate);
        }

        @Override
        public int extractSource(int amount, boolean simulate) {
            var provider = getNetworkProvider();
            if (provider == null || amount <= 0) return 0;
            // Extraction uses the same cap; a request of 0 or less returns 0 without calling the
            // provider.
            return (int) provider.extractSource(Math.min(amount, TRANSFER_RATE), simulate);
        }
    };

    public NetworkSourceJarBlockEntity(BlockPos pos, BlockState state) {
        super(ArsNouveauCompat.NETWORK_SOURCE_JAR_BE.get(), pos, state);
    }

    public ISourceCap getSourceCap() {
        return sourceCap;
    }

    public void markRemoving() {
        this.removing = true;
    }

    /**
     * Get the network's source storage provider aggregator if connected
     */
    @Nullable
    private ISourceStorageProvider getNetworkProvider() {
        // Being connected is not enough: an inactive network hides its provider, so all source
        // operations behave as if disconnected.
        if (network instanceof Network net && net.isActive()) {
            return net.getAggregatedSourceProvider();
        }
        return null;
    }

    // ========== ISourceTile Implementation ==========

    public int getTransferRate() {
        // This limit matches the per-call cap that addSource and removeSource apply.
        return TRANSFER_RATE;
    }

    public boolean canAcceptSource() {
        return getNetworkProvider() != null;
    }

    public int getSource() {
        var provider = getNetworkProvider();
        return provider != null ? (int) Math.min(provider.getSourceStored(), Integer.MAX_VALUE) : 0;
    }

    public int getMaxSource() {
        // This uses the same clamp as getSource, so capacities above the int range are reported as
        // Integer.MAX_VALUE.
        var provider = getNetworkProvider();
        return provider != null ? (int) Math.min(provider.getSourceCapacity(), Integer.MAX_VALUE) : 0;
    }

    /**
     * Nothing is stored; it returns the network-derived amount so callers see the real level.
     */
    public int setSource(int source) {
        // Network handles its own storage - cannot set directly
        return getSource();
    }

    public int addSource(int source) {
        var provider = getNetworkProvider();
        if (provider == null || source <= 0) return 0;
        // The single-argument overload always commits, because it passes simulate as false.
        return (int) provider.insertSource(Math.min(source, TRANSFER_RATE), false);
    }

    public int addSource(int source, boolean simulate) {
        var provider = getNetworkProvider();
        if (provider == null || source <= 0) return 0;
        return (int) provider.insertSource(Math.min(source, TRANSFER_RATE), simulate);
    }

    public int removeSource(int source) {
        var provider = getNetworkProvider();
        if (provider == null || source <= 0) return 0;
        // This commits immediately and removes at most 10,000 per call.
        return (int) provider.extractSource(Math.min(source, TRANSFER_RATE), false);
    }

    public int removeSource(int source, boolean simulate) {
        var provider = getNetworkProvider();
        if (provider == null || source <= 0) return 0;
        return (int) provider.extractSource(Math.min(source, TRANSFER_RATE), simulate);
    }

    // ========== INetworkNode Implementation ==========

    @Override
    public BlockPos getNodePos() {
        return worldPosition;
    }

    @Override
    public Level getNodeLevel() {
        return level;
    }

    @Nullable
    @Override
    public INetwork getNetwork() {
        return network;
    }

    @Override
    public void setNetwork(@Nullable INetwork network) {
        // The block state is refreshed right after reassignment, so detaching (null) turns ACTIVE
        // off.
        this.network = network;
        syncActiveState();
    }

    @Override
    public void onNetworkStateChanged(boolean active) {
        syncActiveState();
    }

    /**
     * Syncs the ACTIVE blockstate property with the current network state.
     * Only updates if the state has actually changed.
     */
    private void syncActiveState() {
        // It skips clients, unattached entities and blocks being torn down, so no setBlock hits a
        // position that is being removed.
        if (level == null || level.isClientSide || removing) {
            return;
        }

        boolean shouldBeActive = network != null && network.isActive();
        var currentState = getBlockState();

        // Comparing first avoids a redundant setBlock. UPDATE_CLIENTS sends the change to clients
        // without notifying neighbours.
        if (currentState.getValue(NetworkSourceJarBlock.ACTIVE) != shouldBeActive) {
            level.setBlock(worldPosition, currentState.setValue(NetworkSourceJarBlock.ACTIVE, shouldBeActive), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public int getEnergyUsage() {
        // A fixed usage value is reported to the network whether or not source is flowing.
        return 5;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            if (!registeredWithSourceManager) {
                SourceManager.INSTANCE.addInterface(level, sourceProvider);
                registeredWithSourceManager = true;
            }

            if (network == null) {
                // Directions are checked in Direction.values() order (down, up, north, south,
                // west, east), and only the first neighbour with a network is handed to
                // splitNetwork.
                for (Direction dir : Direction.values()) {
                    BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
                    if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                        NetworkManager.get().splitNetwork(level, node.getNetwork());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void setRemoved() {
        // When markRemoving ran first, node removal is skipped here; otherwise the node detaches
        // from its Network before the base removal.
        if (!removing && network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    // ========== Client Sync for ACTIVE Property ==========

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Return empty - block state handles all client-relevant data
        return new CompoundTag();
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, which is empty, so clients rely only
        // on the ACTIVE block state for visuals.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

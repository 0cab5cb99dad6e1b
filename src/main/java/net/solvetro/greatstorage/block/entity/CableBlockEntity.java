/*
 * Runs one cable block that is a network node and can hold one part and one cover block state on
 * each face. Parts add to the node's energy usage, storage providers and crafting patterns, all
 * gathered here by walking the part map. The server tick mirrors network activity onto the ACTIVE
 * block property and ticks parts only while the network is active. Adding or removing a part syncs
 * the block to clients, then asks NetworkManager to split the current network. Parts (by enum type
 * name) and covers are saved to NBT, and the same full tag is sent to clients as the update tag.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.api.crafting.ICraftingPattern;
import net.solvetro.greatstorage.api.crafting.ICraftingPatternSource;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.IStorageProviderSource;
import net.solvetro.greatstorage.block.CableBlock;
import net.solvetro.greatstorage.cable.part.AdvancedProviderCablePart;
import net.solvetro.greatstorage.cable.part.CraftingTerminalCablePart;
import net.solvetro.greatstorage.cable.part.ExporterCablePart;
import net.solvetro.greatstorage.cable.part.ExternalStorageCablePart;
import net.solvetro.greatstorage.cable.part.ImporterCablePart;
import net.solvetro.greatstorage.cable.part.TerminalCablePart;
import net.solvetro.greatstorage.cable.part.WirelessTransmitterCablePart;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CableBlockEntity extends BlockEntity implements INetworkNode, IStorageProviderSource, ICraftingPatternSource {
    private INetwork network;
    /**
     * Holds the activity last applied to the block state; tick compares against it to detect
     * changes, and it is persisted.
     */
    private boolean networkActive = false;
    /**
     * EnumMap iterates in Direction ordinal order, so parts tick and are aggregated in the order
     * DOWN, UP, NORTH, SOUTH, WEST, EAST.
     */
    private final EnumMap<Direction, ICablePart> parts = new EnumMap<>(Direction.class);
    private final EnumMap<Direction, BlockState> covers = new EnumMap<>(Direction.class);

    public boolean hasCover(Direction face) { return covers.containsKey(face); }
    @Nullable public BlockState getCover(Direction face) { return covers.get(face); }
    /**
     * Returns the live map; changes through it skip setChanged, client updates and light rechecks.
     */
    public EnumMap<Direction, BlockState> getCovers() { return covers; }

    public void setCover(Direction face, BlockState state) {
        // An existing cover on that face is replaced. On the server, clients are updated and light
        // at this position is rechecked.
        covers.put(face, state);
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            level.getLightEngine().checkBlock(worldPosition);
        }
    }

    @Nullable
    public BlockState removeCover(Direction face) {
        BlockState removed = covers.remove(face);
        // setChanged runs even if the face had no cover, but client update and light recheck
        // happen only when something was removed.
        setChanged();
        if (removed != null && level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            level.getLightEngine().checkBlock(worldPosition);
        }
        return removed;
    }

    public CableBlockEntity(BlockPos pos, BlockState blockState) {
        super(GreatStorageModBlockEntities.CABLE.get(), pos, blockState);
    }

    public boolean hasPart(Direction face) { return parts.containsKey(face); }

    @Nullable
    public ICablePart getPart(Direction face) { return parts.get(face); }

    public EnumMap<Direction, ICablePart> getParts() { return parts; }

    public void addPart(Direction face, ICablePart part) {
        // The host is set before the part enters the map. Any earlier part on the same face is
        // overwritten with no callback to it.
        if (part instanceof AdvancedProviderCablePart advPart) {
            advPart.setHost(this, face);
        }
        parts.put(face, part);
        setChanged();
        if (level != null) {
            // The client only refreshes locally. The server syncs first, then splits the current
            // network if it has one.
            if (level.isClientSide) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            } else {
                syncToClients();
                if (network != null) {
                    NetworkManager.get().splitNetwork(level, network);
                }
            }
        }
    }

    @Nullable
    public ICablePart removePart(Direction face) {
        ICablePart part = parts.remove(face);
        if (part != null) {
            setChanged();
            if (level != null) {
                if (level.isClientSide) {
                    level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
                } else {
                    // Sync removal BEFORE splitNetwork
                    syncToClients();
                    // The removed part is returned to the caller; nothing on it is called here.
                    if (network != null) {
                        NetworkManager.get().splitNetwork(level, network);
                    }
                }
            }
        }
        return part;
    }

    private void syncToClients() {
        // Works only on a ServerLevel and uses two routes: a block update flagged for clients, and
        // the raw data packet sent directly to nearby players.
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Notify clients of the block update
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        // Send explicit data packet to nearby players as backup
        var packet = getUpdatePacket();
        if (packet == null) return;
        double cx = worldPosition.getX() + 0.5;
        double cy = worldPosition.getY() + 0.5;
        double cz = worldPosition.getZ() + 0.5;
        for (var player : serverLevel.players()) {
            // Squared distance from the block centre is compared to 4096 (64 squared). A player 60
            // blocks away (3600) gets the packet; one at 65 blocks (4225) does not.
            if (player.distanceToSqr(cx, cy, cz) <= 64 * 64) {
                player.connection.send(packet);
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Recheck lighting after covers are loaded from NBT
        if (level != null && !covers.isEmpty()) {
            level.getLightEngine().checkBlock(worldPosition);
        }
        if (level == null || level.isClientSide) return;
        // Same neighbour scan as other nodes: the first neighbour node with a network has that
        // network split, and the scan ends.
        if (network == null) {
            for (Direction dir : Direction.values()) {
                var neighborBE = level.getBlockEntity(worldPosition.relative(dir));
                if (neighborBE instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, node.getNetwork());
                    return;
                }
            }
        }
    }
    @Override
    public void setRemoved() {
        // Detaches only when the network is the concrete Network class; other INetwork
        // implementations are left as they are.
        if (network instanceof Network net) net.removeNode(this);
        super.setRemoved();
    }

    public boolean isNetworkActive() {
        return networkActive;
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) return;

        boolean wasActive = this.networkActive;
        // On a change, ACTIVE is written with UPDATE_CLIENTS and an explicit sync follows. When
        // nothing changes, no update is sent.
        boolean isActive = this.network != null && this.network.isActive();
        if (isActive != wasActive) {
            this.networkActive = isActive;
            level.setBlock(worldPosition, getBlockState().setValue(CableBlock.ACTIVE, isActive), Block.UPDATE_CLIENTS);
            syncToClients();
        }

        // Parts are ticked only with a non-null, active network. Losing activity stops part ticks
        // from the same tick on.
        if (this.network == null || !this.networkActive) return;
        for (var entry : parts.entrySet()) {
            entry.getValue().tick(this.network, level, pos, entry.getKey());
        }
    }

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Override public INetwork getNetwork() { return network; }
    @Override public void setNetwork(INetwork network) {
        // onNetworkLost is called on each part only on a change from a network to null with a
        // level present. Switching straight to a different network does not call it.
        if (network == null && this.network != null && level != null) {
            for (var entry : parts.entrySet()) {
                entry.getValue().onNetworkLost(level, worldPosition, entry.getKey());
            }
        }
        this.network = network;
    }

    @Override
    public int getEnergyUsage() {
        // Base config cost plus every part's usage; e.g. base 1 with parts using 2 and 4 gives 7.
        int usage = GreatStorageConfig.cableBaseEnergy.get();
        for (ICablePart part : parts.values()) {
            usage += part.getEnergyUsage();
        }
        return usage;
    }

    @Override
    public List<ICraftingPattern> getPatterns() {
        // Builds a new list each call, taking patterns only from parts that implement
        // ICraftingPatternSource.
        List<ICraftingPattern> result = new ArrayList<>();
        for (ICablePart part : parts.values()) {
            if (part instanceof ICraftingPatternSource source) {
                result.addAll(source.getPatterns());
            }
        }
        return result;
    }

    @Override
    public Collection<IStorageProvider<?>> getStorageProviders() {
        List<IStorageProvider<?>> result = new ArrayList<>();
        for (var entry : parts.entrySet()) {
            // Each part gets the level, position and its own face. The lists are joined in face
            // order.
            result.addAll(entry.getValue().getStorageProviders(level, worldPosition, entry.getKey()));
        }
        return result;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("NetworkActive", networkActive);
        // The part's enum name goes under "type", and the compound is keyed by Direction name such
        // as "NORTH". Empty maps leave out their tag entirely.
        if (!parts.isEmpty()) {
            CompoundTag partsTag = new CompoundTag();
            for (var entry : parts.entrySet()) {
                CompoundTag partTag = new CompoundTag();
                partTag.putString("type", entry.getValue().getType().name());
                entry.getValue().save(partTag, registries);
                partsTag.put(entry.getKey().name(), partTag);
            }
            tag.put("Parts", partsTag);
        }
        if (!covers.isEmpty()) {
            CompoundTag coversTag = new CompoundTag();
            for (var entry : covers.entrySet()) {
                coversTag.put(entry.getKey().name(), NbtUtils.writeBlockState(entry.getValue()));
            }
            tag.put("Covers", coversTag);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.networkActive = tag.getBoolean("NetworkActive");
        // The part map is rebuilt from scratch, so faces missing from the tag lose their parts.
        // Old part objects are dropped with no callback.
        parts.clear();
        if (tag.contains("Parts")) {
            CompoundTag partsTag = tag.getCompound("Parts");
            for (Direction dir : Direction.values()) {
                if (partsTag.contains(dir.name())) {
                    CompoundTag partTag = partsTag.getCompound(dir.name());
                    String typeName = partTag.getString("type");
                    // An unknown or missing type name makes valueOf throw
                    // IllegalArgumentException, and that face is skipped. An
                    // IllegalArgumentException from part.load is swallowed the same way. Advanced
                    // providers get their host set again here because it is not part of the saved
                    // data.
                    try {
                        CablePartType type = CablePartType.valueOf(typeName);
                        ICablePart part = createPart(type);
                        part.load(partTag, registries);
                        if (part instanceof AdvancedProviderCablePart advPart) {
                            advPart.setHost(this, dir);
                        }
                        parts.put(dir, part);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }
        // Load covers
        covers.clear();
        if (tag.contains("Covers")) {
            CompoundTag coversTag = tag.getCompound("Covers");
            // Throws if the registries have no block registry.
            HolderLookup.RegistryLookup<Block> blockLookup = registries.lookupOrThrow(Registries.BLOCK);
            for (Direction dir : Direction.values()) {
                if (coversTag.contains(dir.name())) {
                    BlockState cover = NbtUtils.readBlockState(blockLookup, coversTag.getCompound(dir.name()));
                    // readBlockState yields air for a block it cannot resolve, so such covers are
                    // discarded instead of kept as air covers.
                    if (!cover.isAir()) {
                        covers.put(dir, cover);
                    }
                }
            }
        }
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries getUpdateTag's content, which is the full saved state, parts and
        // covers included.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider lookupProvider) {
        super.onDataPacket(connection, pkt, lookupProvider);
        // After the base class applies the packet data, the client marks the block for update so
        // changed parts and covers show.
        if (level != null && level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends everything saveAdditional writes, so clients hold the same parts, covers and
        // activity flag as the server.
        return saveWithoutMetadata(registries);
    }

    private static ICablePart createPart(CablePartType type) {
        // The switch covers every CablePartType constant. The three provider kinds share one class
        // and differ by their type and the number passed: 3, 6 or 9.
        return switch (type) {
            case TERMINAL -> new TerminalCablePart();
            case IMPORTER -> new ImporterCablePart();
            case EXPORTER -> new ExporterCablePart();
            case EXTERNAL_STORAGE -> new ExternalStorageCablePart();
            case CRAFTING_TERMINAL -> new CraftingTerminalCablePart();
            case WIRELESS_TRANSMITTER -> new WirelessTransmitterCablePart();
            case ADVANCED_PROVIDER -> new AdvancedProviderCablePart(CablePartType.ADVANCED_PROVIDER, 3);
            case ENHANCED_PROVIDER -> new AdvancedProviderCablePart(CablePartType.ENHANCED_PROVIDER, 6);
            case ELITE_PROVIDER -> new AdvancedProviderCablePart(CablePartType.ELITE_PROVIDER, 9);
        };
    }
}

package net.solvetro.greatstorage.compat.arsnouveau.block;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.api.source.ISourceTile;
import com.hollingsworth.arsnouveau.api.source.ISpecialSourceProvider;
import com.hollingsworth.arsnouveau.api.source.SourceManager;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.ArsNouveauCompat;
import net.solvetro.greatstorage.config.GreatStorageConfig;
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
 * Block entity for Source Converter block.
 * Implements ISourceTile to expose source buffer capability to Ars Nouveau.
 *
 * This block entity:
 * - Converts Source to CEU at a configurable ratio
 * - Has a local source buffer that is exposed to Ars Nouveau's source system
 * - CEU injection goes directly to the network's controller
 */
public class SourceConverterBlockEntity extends BlockEntity implements INetworkNode, ISourceTile {

    /** Source to CEU ratio is read dynamically from config:
     * {@link GreatStorageConfig#sourceToFeRatio} */
    public static int getSourceToFeRatio() {
        return GreatStorageConfig.sourceToFeRatio.get();
    }

    // Maximum source buffer (what we advertise to Ars Nouveau)
    private static final int MAX_SOURCE_BUFFER = 10000;

    // Conversion rate: Source consumed per tick
    private static final int CONVERSION_RATE = 200;

    private INetwork network;
    private boolean removing = false;
    private boolean registeredWithSourceManager = false;

    // The source buffer that we expose to Ars Nouveau
    private int sourceBuffer = 0;

    /**
     * ISpecialSourceProvider for SourceManager registration.
     * This enables Ars Nouveau's source transfer system to find this block entity.
     */
    private final ISpecialSourceProvider sourceProvider = new ISpecialSourceProvider() {
        public ISourceTile getSource() {
            return SourceConverterBlockEntity.this;
        }

        public boolean isValid() {
            return !isRemoved() && !removing && level != null
                    && level.getBlockEntity(worldPosition) == SourceConverterBlockEntity.this;
        }

        public BlockPos getCurrentPos() {
            return worldPosition;
        }
    };

    /**
     * ISourceCap implementation that exposes the source buffer to Ars Nouveau.
     * This allows players with Ars Nouveau to store their source in this block.
     */
    private final ISourceCap sourceCap = new ISourceCap() {
        public boolean canAcceptSource(int amount) {
            return sourceBuffer < MAX_SOURCE_BUFFER;
        }

        public boolean canProvideSource(int amount) {
            // Converter doesn't provide source - it only converts it
            return false;
        }

        public int getMaxExtract() {
            return 0; // Cannot extract - only convert
        }

        public int getMaxReceive() {
            return CONVERSION_RATE;
        }

        @Override
        public int getSource() {
            return sourceBuffer;
        }

        @Override
        public int getSourceCapacity() {
            return MAX_SOURCE_BUFFER;
        }

        public void setSource(int source) {
            // External source cannot be set directly
        }

        public void setMaxSource(int maxSource) {
            // Fixed capacity - cannot be changed
        }

        @Override
        public int receiveSource(int amount, boolean simulate) {
            if (amount <= 0) return 0;

            int space = MAX_SOURCE_BUFFER - sourceBuffer;
            int accepted = Math.min(amount, space);

            if (!simulate) {
                sourceBuffer += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractSource(int amount, boolean simulate) {
            // Cannot extract source from converter - it's a one-way conversion
            return 0;
        }
    };

    public SourceConverterBlockEntity(BlockPos pos, BlockState state) {
        super(ArsNouveauCompat.SOURCE_CONVERTER_BE.get(), pos, state);
    }

    /**
     * Helper to get associated ISourceCap for this block entity.
     */
    public ISourceCap getSourceCap() {
        return sourceCap;
    }

    public void markRemoving() {
        this.removing = true;
    }

    public void serverTick() {
        if (level == null || level.isClientSide) return;

        // Convert source to CEU if we have source and network has controller
        if (sourceBuffer > 0 && network instanceof Network net) {
            ControllerBlockEntity controller = null;
            for (INetworkNode node : net.getNodes()) {
                if (node instanceof ControllerBlockEntity cont) {
                    controller = cont;
                    break;
                }
            }

            if (controller != null) {
                // Calculate how much CEU we can inject
                int sourceToConvert = Math.min(sourceBuffer, CONVERSION_RATE);
                int ceuToInject = sourceToConvert * getSourceToFeRatio();

                // Check controller capacity before consuming source
                int controllerSpace = controller.getMaxEnergyStored() - controller.getEnergyStored();
                if (controllerSpace <= 0) return;

                // Only convert what the controller can accept
                if (ceuToInject > controllerSpace) {
                    ceuToInject = controllerSpace;
                    sourceToConvert = ceuToInject / getSourceToFeRatio();
                }

                if (sourceToConvert > 0) {
                    // Consume Source and inject CEU to controller
                    sourceBuffer -= sourceToConvert;
                    controller.injectEnergy(sourceToConvert * getSourceToFeRatio());
                    setChanged();
                }
            }
        }
    }

    // ========== ISourceTile Implementation ==========

    public int getTransferRate() {
        return CONVERSION_RATE;
    }

    public boolean canAcceptSource() {
        return sourceBuffer < MAX_SOURCE_BUFFER;
    }

    public int getSource() {
        return sourceBuffer;
    }

    public int getMaxSource() {
        return MAX_SOURCE_BUFFER;
    }

    public int setSource(int source) {
        sourceBuffer = Math.min(source, MAX_SOURCE_BUFFER);
        setChanged();
        return sourceBuffer;
    }

    public int addSource(int source) {
        return addSource(source, false);
    }

    public int addSource(int source, boolean simulate) {
        if (source <= 0) return 0;

        int space = MAX_SOURCE_BUFFER - sourceBuffer;
        int accepted = Math.min(source, space);

        if (!simulate) {
            sourceBuffer += accepted;
            setChanged();
        }
        return accepted;
    }

    public int removeSource(int source) {
        // Cannot remove source - converter is one-way
        return 0;
    }

    public int removeSource(int source, boolean simulate) {
        // Cannot remove source - converter is one-way
        return 0;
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
        if (level == null || level.isClientSide || removing) {
            return;
        }

        boolean shouldBeActive = network != null && network.isActive();
        var currentState = getBlockState();

        if (currentState.getValue(SourceConverterBlock.ACTIVE) != shouldBeActive) {
            level.setBlock(worldPosition, currentState.setValue(SourceConverterBlock.ACTIVE, shouldBeActive), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public int getEnergyUsage() {
        return 0; // Converter doesn't use CEU itself, it produces it via conversion
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // Register with Ars Nouveau's SourceManager so transfer system works
            if (!registeredWithSourceManager) {
                SourceManager.INSTANCE.addInterface(level, sourceProvider);
                registeredWithSourceManager = true;
            }

            if (network == null) {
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
        this.removing = true;
        if (network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    // ========== NBT Save/Load ==========

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("SourceBuffer", sourceBuffer);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        sourceBuffer = tag.getInt("SourceBuffer");
    }

    // ========== Client Sync for ACTIVE Property ==========

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Return empty - block state handles all client-relevant data
        return new CompoundTag();
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

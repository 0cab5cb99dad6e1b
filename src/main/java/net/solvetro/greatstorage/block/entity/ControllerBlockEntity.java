/*
 * Runs the controller of a storage network: it stores energy, holds four single-item upgrade
 * slots, and ticks the network it belongs to. Each server tick it either asks NetworkManager to
 * form a network at its position or, if its network is active, charges the network's total
 * consumption and ticks it. It then updates the ACTIVE and LOW_POWER block-state properties and
 * broadcasts changes in activity. Energy moves through IEnergyStorage under a transfer cap that
 * TRANSFER_RATE upgrades raise, while CAPACITY upgrades raise storage. Removing the block entity
 * destroys its network, and energy, upgrades, network id and owner are saved to NBT.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.ControllerBlock;
import net.solvetro.greatstorage.compat.arsnouveau.storage.ISourceStorageProvider;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.item.UpgradeItem;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.world.inventory.ControllerMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ControllerBlockEntity extends BlockEntity implements INetworkNode, IEnergyStorage, MenuProvider {

    /**
     * Size of the upgrade handler, and the loop bound used when counting upgrades and when
     * dropping them.
     */
    private static final int UPGRADE_SLOTS = 4;

    @Nullable private INetwork network;
    /**
     * Stored energy. receiveEnergy, injectEnergy and upgrade changes cap it at
     * getMaxEnergyStored(). drainForNetwork and extractEnergy never take it below zero.
     */
    private int energy = 0;
    /**
     * Activity value that was last broadcast, so broadcastStateChange fires only on transitions.
     * Because it starts false, a network that is active on the first tick is broadcast once.
     */
    private boolean lastNetworkActive = false;

    /**
     * A fresh random id for each new entity. loadAdditional replaces it with the saved id, so the
     * id stays stable across reloads.
     */
    private UUID networkId = UUID.randomUUID();
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private String ownerName;

    private final ItemStackHandler upgradeHandler = new ItemStackHandler(UPGRADE_SLOTS) {
        @Override
        public int getSlotLimit(int slot) {
            // One item per slot, so countUpgrades sees each upgrade item exactly once.
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Capacity depends on the CAPACITY upgrades now present. For example, with base 10000
            // and 5000 per upgrade, removing one of two upgrades drops the max from 20000 to
            // 15000, and energy of 18000 is cut to 15000.
            int newMax = getMaxEnergyStored();
            if (energy > newMax) energy = newMax;
            setChanged();
        }
    };

    public ControllerBlockEntity(BlockPos pos, BlockState blockState) {
        super(GreatStorageModBlockEntities.CONTROLLER.get(), pos, blockState);
    }

    public UUID getNetworkId() { return networkId; }

    @Nullable public UUID getOwnerUUID() { return ownerUUID; }
    @Nullable public String getOwnerName() { return ownerName; }
    /**
     * Stores the player's UUID and profile name, and marks the entity dirty so the owner is
     * persisted.
     */
    public void setOwner(Player player) {
        this.ownerUUID = player.getUUID();
        this.ownerName = player.getGameProfile().getName();
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Server only, and skipped if a network was already assigned to this node before load.
        if (level != null && !level.isClientSide && network == null) {
            NetworkManager.get().formNetworkAt(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Tears down the whole network when the controller goes. This is done before
        // super.setRemoved().
        if (network != null) {
            NetworkManager.get().destroyNetwork(network);
        }
        super.setRemoved();
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide || isRemoved()) return;
        // Without a network, formNetworkAt is retried on every tick. Energy use and network
        // ticking happen only when an active network exists.
        if (network == null) {
            NetworkManager.get().formNetworkAt(level, pos);
        } else if (network.isActive()) {
            // 基础能量消耗
            network.getEnergy().use(network.getEnergy().getTotalConsumption());

            // Runs after the consumption charge, within the same tick.
            network.tick();
        }

        // 更新 blockstate
        boolean shouldBeActive = network != null && network.isActive();
        // Integer percentage of capacity: energy 1500 of 10000 gives 15, which is low power if the
        // threshold is 20. The max > 0 check avoids dividing by zero. Stored Ars Nouveau source
        // suppresses the warning.
        boolean lowPower = shouldBeActive
                && getMaxEnergyStored() > 0
                && energy * 100 / getMaxEnergyStored()
                        < GreatStorageConfig.controllerLowPowerThreshold.get()
                && !hasSourceBackup();

        // Both property changes are folded into one state, so at most one setBlock call is made
        // per tick.
        boolean stateChanged = false;
        BlockState newState = state;
        if (state.getValue(ControllerBlock.ACTIVE) != shouldBeActive) {
            newState = newState.setValue(ControllerBlock.ACTIVE, shouldBeActive);
            stateChanged = true;
        }
        if (state.getValue(ControllerBlock.LOW_POWER) != lowPower) {
            newState = newState.setValue(ControllerBlock.LOW_POWER, lowPower);
            stateChanged = true;
        }
        if (stateChanged) {
            level.setBlock(pos, newState, Block.UPDATE_CLIENTS);
        }

        // 网络状态变化时广播
        if (shouldBeActive != lastNetworkActive) {
            lastNetworkActive = shouldBeActive;
            // Only the concrete Network type offers broadcastStateChange; other INetwork
            // implementations are not notified.
            if (network instanceof Network net) {
                net.broadcastStateChange(shouldBeActive);
            }
        }
    }

    public ItemStackHandler getUpgradeHandler() {
        return upgradeHandler;
    }

    /**
     * Counts slots whose item is an UpgradeItem of the given type. The one-item slot limit makes
     * this equal to the number of upgrades.
     */
    private int countUpgrades(UpgradeItem.Type type) {
        int count = 0;
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            ItemStack stack = upgradeHandler.getStackInSlot(i);
            if (stack.getItem() instanceof UpgradeItem upgrade && upgrade.getUpgradeType() == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Network-side drain. It floors at zero, ignores the transfer cap and records no stats, unlike
     * extractEnergy.
     */
    public void drainForNetwork(int amount) {
        energy = Math.max(0, energy - amount);
        setChanged();
    }

    /**
     * Network-side fill. It caps at capacity but ignores the transfer cap and records no stats.
     */
    public void injectEnergy(int amount) {
        energy = Math.min(energy + amount, getMaxEnergyStored());
        setChanged();
    }

    private boolean hasSourceBackup() {
        // Checks the mod first, so Ars Nouveau classes are touched only when it is loaded. The
        // catch turns a missing class into "no backup".
        if (!ModList.get().isLoaded("ars_nouveau")) return false;
        if (!(network instanceof Network netObj)) return false;
        try {
            ISourceStorageProvider provider = netObj.getAggregatedSourceProvider();
            return provider != null && provider.getSourceStored() > 0;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Copies the slots into a SimpleContainer so Containers.dropContents can spill them. The
     * upgrade handler itself is left unchanged here.
     */
    public void dropUpgrades(Level level, BlockPos pos) {
        SimpleContainer inv = new SimpleContainer(UPGRADE_SLOTS);
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            inv.setItem(i, upgradeHandler.getStackInSlot(i));
        }
        Containers.dropContents(level, pos, inv);
    }

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Nullable @Override public INetwork getNetwork() { return network; }
    @Override public void setNetwork(@Nullable INetwork network) { this.network = network; }
    @Override public int getEnergyUsage() { return GreatStorageConfig.controllerEnergyUsage.get(); }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Per-call cap: base rate plus a bonus per TRANSFER_RATE upgrade. With base 1000, 500 per
        // upgrade and 2 upgrades, the cap is 2000.
        int effectiveTransfer = GreatStorageConfig.controllerBaseTransferRate.get()
                + GreatStorageConfig.controllerTransferPerUpgrade.get() * countUpgrades(UpgradeItem.Type.TRANSFER_RATE);
        // Smallest of free room, cap and request. With max 10000, energy 9500, cap 2000 and
        // request 5000, received is 500.
        int received = Math.min(getMaxEnergyStored() - energy, Math.min(effectiveTransfer, maxReceive));
        if (!simulate) {
            energy += received;
            // Stats are recorded only for real, non-simulated transfers of at least one unit.
            if (received > 0 && network instanceof Network net) {
                net.getStatsTracker().trackEnergyReceived(received);
            }
            setChanged();
        }
        return received;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        int effectiveTransfer = GreatStorageConfig.controllerBaseTransferRate.get()
                + GreatStorageConfig.controllerTransferPerUpgrade.get() * countUpgrades(UpgradeItem.Type.TRANSFER_RATE);
        // Smallest of stored energy, cap and request, so energy cannot go negative.
        int extracted = Math.min(energy, Math.min(effectiveTransfer, maxExtract));
        if (!simulate) { energy -= extracted; setChanged(); }
        return extracted;
    }

    @Override public int getEnergyStored() { return energy; }
    /**
     * Recomputed on every call from config and the current slots, so config or upgrade changes
     * apply at once.
     */
    public int getMaxEnergyStored() {
        return GreatStorageConfig.controllerBaseCapacity.get()
                + GreatStorageConfig.controllerCapacityPerUpgrade.get() * countUpgrades(UpgradeItem.Type.CAPACITY);
    }
    @Override public boolean canExtract() { return true; }
    @Override public boolean canReceive() { return true; }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.controller");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new ControllerMenu(containerId, playerInventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Energy", energy);
        tag.put("Upgrades", upgradeHandler.serializeNBT(provider));
        tag.putUUID("NetworkId", networkId);
        // The owner name is written only alongside a UUID, which mirrors how loadAdditional reads
        // it back.
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
            if (ownerName != null) tag.putString("OwnerName", ownerName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // CompoundTag.getInt yields 0 when the key is absent.
        energy = tag.getInt("Energy");
        if (tag.contains("Upgrades")) upgradeHandler.deserializeNBT(provider, tag.getCompound("Upgrades"));
        // If no saved id exists, the random id from construction is kept.
        if (tag.hasUUID("NetworkId")) networkId = tag.getUUID("NetworkId");
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
            if (tag.contains("OwnerName")) ownerName = tag.getString("OwnerName");
        }
    }
}

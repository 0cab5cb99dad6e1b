/*
 * Builds the controller screen's menu around a controller block entity, which is null on the
 * client when the position sent in the open buffer holds no controller. On the server, each
 * broadcastChanges writes energy, Source and network state into nine data slots of 16 bits each,
 * and vanilla menu sync carries them to the client, where the getters put the numbers back
 * together. About every 20 server broadcasts a network stats snapshot goes out as a packet and
 * comes back in through receiveStats. Slots 0-3 hold one capacity or transfer-rate upgrade each,
 * and shift-click moves stacks between those slots and the player inventory.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.NetworkState;
import net.solvetro.greatstorage.api.network.NetworkStatsSnapshot;
import net.solvetro.greatstorage.block.ControllerBlock;
import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.storage.ISourceStorageProvider;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.UpgradeItem;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.packet.NetworkStatsUpdatePacket;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Controller menu: energy / Source readout, network state, network stats tab,
 * 4 upgrade slots (capacity and transfer-rate upgrades), player inventory.
 */
public class ControllerMenu extends AbstractContainerMenu implements NetworkStatsUpdatePacket.StatsReceiver {

    public static final int UPGRADE_SLOTS = 4;
    public static final int UPGRADE_X = 134;
    public static final int UPGRADE_Y = 18;

    /**
     * Slot index bounds, each end exclusive: upgrades 0-3, main inventory 4-30, hotbar 31-39.
     */
    private static final int PLAYER_INV_START = UPGRADE_SLOTS;
    private static final int PLAYER_INV_END = PLAYER_INV_START + 27;
    private static final int HOTBAR_END = PLAYER_INV_END + 9;
    /**
     * Counted in broadcastChanges calls, not game ticks.
     */
    private static final int STATS_SYNC_INTERVAL = 20;

    /**
     * Null when the client could not resolve the block entity; syncing and the permission checks
     * are then skipped.
     */
    @Nullable
    private final ControllerBlockEntity controller;
    private final ContainerLevelAccess access;
    private final Player player;

    // Ints sync as 16-bit values, so every number is sent as two halves.
    // 0-1 energy, 2-3 max energy, 4-5 Source stored, 6-7 Source capacity, 8 network state
    private final SimpleContainerData data = new SimpleContainerData(9);
    /**
     * Stays EMPTY until the first stats packet arrives; receiveStats then replaces it whole.
     */
    private NetworkStatsSnapshot latestStats = NetworkStatsSnapshot.EMPTY;
    private int statsSyncTick = 0;

    /** Client factory: reads the controller position written by the block. */
    public static ControllerMenu fromNetwork(int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The pattern match gives null when the position holds no block entity or one of another
        // type.
        BlockPos pos = buf.readBlockPos();
        return new ControllerMenu(containerId, inv,
                inv.player.level().getBlockEntity(pos) instanceof ControllerBlockEntity be ? be : null);
    }

    public ControllerMenu(int containerId, Inventory inv, @Nullable ControllerBlockEntity controller) {
        super(GreatStorageModMenus.CONTROLLER.get(), containerId);
        this.controller = controller;
        this.player = inv.player;
        // NULL access makes stillValid return true at once.
        this.access = controller != null && controller.getLevel() != null
                ? ContainerLevelAccess.create(controller.getLevel(), controller.getBlockPos())
                : ContainerLevelAccess.NULL;

        // Without a controller a local four-slot handler keeps the slot indices the same as on the
        // server.
        ItemStackHandler upgrades = controller != null ? controller.getUpgradeHandler() : new ItemStackHandler(UPGRADE_SLOTS);
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            // Stacked 18 px apart at x 134: y 18, 36, 54, 72.
            addSlot(new SlotItemHandler(upgrades, i, UPGRADE_X, UPGRADE_Y + i * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Same check quickMoveStack uses, so shift-click and direct placement accept
                    // the same items.
                    return isControllerUpgrade(stack);
                }

                @Override
                public int getMaxStackSize() {
                    // Both overloads return 1, so neither the handler nor the item's own stack
                    // size can raise the limit above one upgrade per slot.
                    return 1;
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return 1;
                }
            });
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // row + 1 skips the hotbar, so this covers player inventory indices 9-35; row 0,
                // col 0 is index 9 at (8, 98).
                addSlot(new Slot(inv, col + (row + 1) * 9, 8 + col * 18, 98 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Player inventory indices 0-8 are the hotbar, in one row at y 156.
            addSlot(new Slot(inv, col, 8 + col * 18, 156));
        }

        // Registers the nine values so that vanilla broadcastChanges compares them and sends the
        // ones that changed.
        addDataSlots(data);
    }

    private static boolean isControllerUpgrade(ItemStack stack) {
        // Any other UpgradeItem type, and any non-upgrade item, is rejected.
        return stack.getItem() instanceof UpgradeItem upgrade
                && (upgrade.getUpgradeType() == UpgradeItem.Type.CAPACITY
                || upgrade.getUpgradeType() == UpgradeItem.Type.TRANSFER_RATE);
    }

    /* ---------- Sync ---------- */

    @Override
    public void broadcastChanges() {
        // The values are written before super.broadcastChanges so the same call sends them.
        if (controller != null) {
            putInt(0, controller.getEnergyStored());
            putInt(2, controller.getMaxEnergyStored());
            ISourceStorageProvider source = findSourceProvider();
            // Source amounts are longs, clamped into int range before they are split; both stay 0
            // when Ars Nouveau is absent or there is no Network.
            putInt(4, source != null ? clampToInt(source.getSourceStored()) : 0);
            putInt(6, source != null ? clampToInt(source.getSourceCapacity()) : 0);
            data.set(8, computeState());
        }
        super.broadcastChanges();

        // The short-circuit means the counter only moves on the server with a controller; on every
        // 20th such call it resets and a snapshot is sent.
        if (controller != null && player instanceof ServerPlayer sp && ++statsSyncTick >= STATS_SYNC_INTERVAL) {
            statsSyncTick = 0;
            // Only a concrete Network has a stats tracker; for any other network the counter still
            // resets, but nothing is sent.
            if (controller.getNetwork() instanceof Network net) {
                PacketDistributor.sendToPlayer(sp,
                        new NetworkStatsUpdatePacket(containerId, net.getStatsTracker().buildSnapshot()));
            }
        }
    }

    private void putInt(int index, int value) {
        // The low 16 bits go to index and the high 16 bits to index + 1; 100000 (0x186A0) becomes
        // 34464 and 1.
        data.set(index, value & 0xFFFF);
        data.set(index + 1, (value >>> 16) & 0xFFFF);
    }

    private int getInt(int index) {
        // Masking each half restores a half that arrives as a negative short; -31072 becomes
        // 34464, and 34464 | (1 << 16) gives 100000 again.
        return (data.get(index) & 0xFFFF) | ((data.get(index + 1) & 0xFFFF) << 16);
    }

    private static int clampToInt(long value) {
        // Negative values become 0 and values above Integer.MAX_VALUE become Integer.MAX_VALUE.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, value));
    }

    @Nullable
    private ISourceStorageProvider findSourceProvider() {
        // Checking the mod list first keeps Ars Nouveau classes from being touched when the mod is
        // absent; the catch still yields null if they fail to load.
        if (!ModList.get().isLoaded("ars_nouveau")) return null;
        if (controller == null || !(controller.getNetwork() instanceof Network net)) return null;
        try {
            return net.getAggregatedSourceProvider();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

    /** 2 = active, 1 = low power, 0 = offline. */
    private int computeState() {
        // Only reached with a non-null controller, as broadcastChanges checks that first. An
        // active network can still read 1 when the block's LOW_POWER property is set; hasProperty
        // guards block states that lack it.
        INetwork network = controller.getNetwork();
        if (network == null) return 0;
        NetworkState state = network.getState();
        if (state == NetworkState.INACTIVE) return 0;
        if (state == NetworkState.LOW_POWER) return 1;
        BlockState blockState = controller.getBlockState();
        if (blockState.hasProperty(ControllerBlock.LOW_POWER) && blockState.getValue(ControllerBlock.LOW_POWER)) {
            return 1;
        }
        return 2;
    }

    /* ---------- Screen accessors ---------- */

    public int getEnergyStored() {
        return getInt(0);
    }

    public int getMaxEnergy() {
        return getInt(2);
    }

    public int getSourceStored() {
        return getInt(4);
    }

    public int getSourceCapacity() {
        return getInt(6);
    }

    public int getNetworkState() {
        // The state fits in 16 bits, so it uses one slot instead of a split pair.
        return data.get(8);
    }

    public NetworkStatsSnapshot getStats() {
        return latestStats;
    }

    @Override
    public void receiveStats(NetworkStatsSnapshot stats) {
        // Callback from the stats packet; it replaces the snapshot the screen reads through
        // getStats.
        this.latestStats = stats;
    }

    /* ---------- AbstractContainerMenu ---------- */

    @Override
    public boolean stillValid(@Nonnull Player who) {
        // Otherwise the player must be in reach of a controller block, and on a network must also
        // hold the blocks permission.
        if (access == ContainerLevelAccess.NULL || controller == null) return true;
        if (!stillValid(access, who, GreatStorageModBlocks.CONTROLLER.get())) return false;
        INetwork network = controller.getNetwork();
        return network == null || network.getPermissions(who).blocks();
    }

    @Override
    @Nonnull
    public ItemStack quickMoveStack(@Nonnull Player who, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack result = current.copy();

        // Upgrade slots empty into the player inventory, filling from the hotbar end first.
        if (index < PLAYER_INV_START) {
            if (!moveItemStackTo(current, PLAYER_INV_START, HOTBAR_END, true)) return ItemStack.EMPTY;
        } else if (!isControllerUpgrade(current) || !moveItemStackTo(current, 0, PLAYER_INV_START, false)) {
            // Not an upgrade (or no free upgrade slot): main inventory <-> hotbar
            if (index < PLAYER_INV_END) {
                // Non-upgrades, and upgrades with no free upgrade slot, move main inventory to
                // hotbar or the reverse.
                if (!moveItemStackTo(current, PLAYER_INV_END, HOTBAR_END, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(current, PLAYER_INV_START, PLAYER_INV_END, false)) {
                return ItemStack.EMPTY;
            }
        }

        // result is the stack as it was before the move; EMPTY tells the caller nothing moved.
        if (current.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}

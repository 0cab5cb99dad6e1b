/*
 * Builds the screen container for a crafting CPU block: a grid of upgrade slots backed by the
 * block entity's item handler, then the 27 main player inventory slots and the 9 hotbar slots,
 * plus four integers synced from the CPU. Both constructors set upgradeSlots, cpu and the slot
 * index boundaries before calling addSlotsAndData, which depends on them. On the server,
 * broadcastChanges copies CPU values into the data slots every tenth call, and the client reads
 * them through the getters. The layout getters repeat the slot placement arithmetic so a screen
 * can draw to match, and quickMoveStack uses the boundaries to route shift-clicks.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.CraftingCPUBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.UpgradeItem;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;

public class CraftingCPUMenu extends AbstractContainerMenu {

    private final int upgradeSlots;
    /**
     * Slot index boundaries: upgrades occupy [0, upgradeEnd), the main inventory [playerInvStart,
     * playerInvEnd) and the hotbar [playerInvEnd, hotbarEnd); with 4 upgrade slots these are 4, 4,
     * 31 and 40.
     */
    private final int upgradeEnd;
    private final int playerInvStart;
    private final int playerInvEnd;
    private final int hotbarEnd;
    @Nullable
    private final CraftingCPUBlockEntity cpu;
    private final ContainerLevelAccess access;

    /**
     * Index 0 holds active jobs, 1 max jobs, 2 effective processing time and 3 the upgrade slot
     * count, as written in broadcastChanges.
     */
    private final SimpleContainerData cpuData = new SimpleContainerData(4);
    private int syncTick = 0;

    /**
     * Client constructor.
     */
    public CraftingCPUMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(GreatStorageModMenus.CRAFTING_CPU.get(), containerId, playerInv, buf);
    }

    @SuppressWarnings("unchecked")
    protected CraftingCPUMenu(MenuType<?> type, int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(type, containerId);
        // The buffer must hold the block position and then the slot count, in that order. If the
        // client finds no CPU block entity there, cpu is null and access is NULL.
        BlockPos pos = buf.readBlockPos();
        this.upgradeSlots = buf.readInt();
        BlockEntity be = playerInv.player.level().getBlockEntity(pos);
        if (be instanceof CraftingCPUBlockEntity cpuBe) {
            this.cpu = cpuBe;
            this.access = ContainerLevelAccess.create(cpuBe.getLevel(), cpuBe.getBlockPos());
        } else {
            this.cpu = null;
            this.access = ContainerLevelAccess.NULL;
        }
        this.upgradeEnd = upgradeSlots;
        this.playerInvStart = upgradeEnd;
        this.playerInvEnd = playerInvStart + 27;
        this.hotbarEnd = playerInvEnd + 9;
        addSlotsAndData(playerInv);
    }

    /**
     * Server-side constructor with CraftingCPUBlockEntity.
     */
    public CraftingCPUMenu(MenuType<?> type, int containerId, Inventory playerInv, CraftingCPUBlockEntity cpu) {
        super(type, containerId);
        this.cpu = cpu;
        this.upgradeSlots = cpu.getUpgradeSlots();
        this.access = ContainerLevelAccess.create(cpu.getLevel(), cpu.getBlockPos());
        this.upgradeEnd = upgradeSlots;
        this.playerInvStart = upgradeEnd;
        this.playerInvEnd = playerInvStart + 27;
        this.hotbarEnd = playerInvEnd + 9;
        addSlotsAndData(playerInv);
    }

    private void addSlotsAndData(Inventory playerInv) {
        // Upgrade slots
        ItemStackHandler upgradeHandler = cpu != null ? cpu.getUpgradeHandler() : new ItemStackHandler(upgradeSlots);
        int cols = Math.min(upgradeSlots, 4);
        // There are at most four columns and the rows round up; for example, 6 slots give 4
        // columns and 2 rows.
        int rows = (upgradeSlots + cols - 1) / cols;
        // Centres the grid in a 176-pixel-wide GUI; 4 columns give (176 - 72) / 2 = 52.
        int upgradeSlotStartX = (176 - (cols * 18)) / 2;
        int upgradeSlotStartY = 20;
        for (int i = 0; i < upgradeSlots; i++) {
            int row = i / cols;
            int col = i % cols;
            addSlot(new CpuUpgradeSlot(upgradeHandler, i,
                    upgradeSlotStartX + col * 18,
                    upgradeSlotStartY + row * 18));
        }

        // Player inventory
        int invY = upgradeSlotStartY + rows * 18 + 14;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 form the three main rows; indices 0 to 8 are
                // the hotbar, added below.
                addSlot(new Slot(playerInv, col + (row + 1) * 9, 8 + col * 18, invY + row * 18));
            }
        }

        // Hotbar
        int hotbarY = invY + 58;
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, hotbarY));
        }

        // Registers the four integers so the menu sends their changes to the client.
        addDataSlots(cpuData);
    }

    @Override
    public void broadcastChanges() {
        // Sync CPU data server-side
        if (cpu != null && ++syncTick >= 10) {
            syncTick = 0;
            cpuData.set(0, cpu.getActiveJobCount());
            cpuData.set(1, cpu.getMaxJobs());
            cpuData.set(2, cpu.getEffectiveProcessingTime());
            cpuData.set(3, cpu.getUpgradeSlots());
        }
        super.broadcastChanges();
    }

    /**
     * These read the synced values, so on the client they stay 0 until the first sync arrives.
     */
    public int getActiveJobs() { return cpuData.get(0); }
    public int getMaxJobs() { return cpuData.get(1); }
    public int getEffectiveProcessingTime() { return cpuData.get(2); }
    public int getUpgradeSlotCount() { return upgradeSlots; }

    /**
     * These must match the arithmetic in addSlotsAndData, or the drawn background will not line up
     * with the slots.
     */
    public int getUpgradeCols() { return Math.min(upgradeSlots, 4); }
    public int getUpgradeRows() { return (upgradeSlots + getUpgradeCols() - 1) / getUpgradeCols(); }
    public int getGridX() { return (176 - getUpgradeCols() * 18) / 2; }
    public int getGridY() { return 20; }
    public int getInvY() { return getGridY() + getUpgradeRows() * 18 + 14; }
    public int getHotbarY() { return getInvY() + 58; }
    /**
     * With 4 slots, the inventory Y is 20 + 18 + 14 = 52, the hotbar Y is 110, and the height is
     * 110 + 18 + 7 = 135.
     */
    public int getGuiHeight() { return getHotbarY() + 18 + 7; }

    @Override
    public boolean stillValid(@Nonnull Player player) {
        // A menu with no resolved block is always valid. Otherwise the block and distance check
        // runs first, then the network permission check.
        if (access == ContainerLevelAccess.NULL || cpu == null) return true;
        if (!AbstractContainerMenu.stillValid(access, player,
                player.level().getBlockState(cpu.getBlockPos()).getBlock())) {
            return false;
        }
        INetwork network = cpu.getNetwork();
        // With no network the menu stays open; with one, the player's permissions must report
        // blocks() as true.
        return network == null || network.getPermissions(player).blocks();
    }

    @Nonnull
    @Override
    public ItemStack quickMoveStack(@Nonnull Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return result;
        ItemStack current = slot.getItem();
        result = current.copy();

        // Moving out of an upgrade slot fills the player area starting from the hotbar end,
        // because the reverse flag is true.
        if (index < upgradeEnd) {
            if (!this.moveItemStackTo(current, playerInvStart, hotbarEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else if (index >= playerInvStart) {
            // Only speed-type upgrades go into the upgrade slots, and if they don't fit nothing
            // moves. Other items swap between the main inventory and the hotbar.
            if (current.getItem() instanceof UpgradeItem upgrade && upgrade.getUpgradeType() == UpgradeItem.Type.SPEED) {
                if (!this.moveItemStackTo(current, 0, upgradeEnd, false)) return ItemStack.EMPTY;
            } else if (index < playerInvEnd) {
                if (!this.moveItemStackTo(current, playerInvEnd, hotbarEnd, false)) return ItemStack.EMPTY;
            } else {
                if (!this.moveItemStackTo(current, playerInvStart, playerInvEnd, false)) return ItemStack.EMPTY;
            }
        }

        // moveItemStackTo shrinks current in place, so an empty stack means everything moved and
        // the source slot is cleared.
        if (current.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}

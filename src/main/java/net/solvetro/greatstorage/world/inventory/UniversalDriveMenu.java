/*
 * Menu for the Universal Drive: eight disk slots in a four-column grid backed by the drive's item
 * handler, then the player's 27 inventory and 9 hotbar slots. Drive slots accept only stacks that
 * UniversalDriveBlockEntity.isAnyDiskItem approves, and shift-clicks send disks into the drive
 * slots and other stacks between inventory and hotbar. The static getDiskUsed and getDiskCapacity
 * read a disk's fill from the stack alone, so a screen can show it without server data, and they
 * still return a result when the chemical or Source disk classes cannot be loaded.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.item.SourceDiskItem;
import net.solvetro.greatstorage.compat.mekanism.item.ChemicalDiskItem;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.FluidDiskItem;
import net.solvetro.greatstorage.item.StorageDiskItem;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Universal Drive menu: 8 disk slots (item, fluid, chemical and Source disks)
 * in two rows of four, then the player inventory.
 */
public class UniversalDriveMenu extends AbstractContainerMenu {

    /**
     * Disk i sits at column i % 4 and row i / 4, so disk 5 is drawn at x 71, y 44.
     */
    public static final int DISK_SLOTS = 8;
    public static final int DISK_COLS = 4;
    public static final int DISK_X = 53;
    public static final int DISK_Y = 26;
    public static final int INV_Y = 84;
    public static final int HOTBAR_Y = 142;

    /**
     * Menu slot indices with exclusive ends: 0 to 7 disks, 8 to 34 inventory, 35 to 43 hotbar.
     */
    private static final int PLAYER_INV_START = DISK_SLOTS;
    private static final int PLAYER_INV_END = PLAYER_INV_START + 27;
    private static final int HOTBAR_END = PLAYER_INV_END + 9;

    /**
     * Null on the client when no drive block entity is found at the received position.
     */
    @Nullable
    private final UniversalDriveBlockEntity drive;
    private final ContainerLevelAccess access;

    /** Client constructor: [BlockPos]. */
    public UniversalDriveMenu(int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The buffer holds only the BlockPos, read before the delegate constructor runs.
        this(containerId, inv, readDrive(inv, buf));
    }

    public UniversalDriveMenu(int containerId, Inventory inv, @Nullable UniversalDriveBlockEntity drive) {
        super(GreatStorageModMenus.UNIVERSAL_DRIVE.get(), containerId);
        this.drive = drive;
        this.access = drive != null && drive.getLevel() != null
                ? ContainerLevelAccess.create(drive.getLevel(), drive.getBlockPos())
                : ContainerLevelAccess.NULL;

        // An eight-slot placeholder keeps the slot layout identical to the server's when the drive
        // is missing.
        IItemHandler disks = drive != null ? drive.getItemHandler() : new ItemStackHandler(DISK_SLOTS);
        for (int i = 0; i < DISK_SLOTS; i++) {
            addSlot(new SlotItemHandler(disks, i, DISK_X + (i % DISK_COLS) * 18, DISK_Y + (i / DISK_COLS) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // The same predicate that quickMoveStack uses, so manual placement and
                    // shift-clicks accept the same stacks.
                    return UniversalDriveBlockEntity.isAnyDiskItem(stack);
                }
            });
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main rows use inventory indices 9 to 35, the hotbar row 0 to 8.
                addSlot(new Slot(inv, col + (row + 1) * 9, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, HOTBAR_Y));
        }
    }

    @Nullable
    private static UniversalDriveBlockEntity readDrive(Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return inv.player.level().getBlockEntity(pos) instanceof UniversalDriveBlockEntity be ? be : null;
    }

    @Nullable
    public UniversalDriveBlockEntity getBlockEntity() {
        // Can be null on the client, so callers must check before use.
        return drive;
    }

    /* ---------- Disk usage, read from the stack (works on the client too) ---------- */

    /** Amount stored on a disk of any kind (items, mB or Source); 0 for anything else. */
    public static long getDiskUsed(ItemStack stack) {
        // Each kind is tested in turn and the first matching class supplies the amount in its own
        // unit.
        if (stack.isEmpty()) return 0;
        if (stack.getItem() instanceof StorageDiskItem) return StorageDiskItem.getDiskUsed(stack);
        if (stack.getItem() instanceof FluidDiskItem) return FluidDiskItem.getDiskUsed(stack);
        // An instanceof check against a class that cannot be loaded throws NoClassDefFoundError;
        // catching it lets the check fall through to the next kind and finally to 0.
        try {
            if (stack.getItem() instanceof ChemicalDiskItem) return ChemicalDiskItem.getDiskUsed(stack);
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            if (stack.getItem() instanceof SourceDiskItem) return SourceDiskItem.getDiskUsed(stack);
        } catch (NoClassDefFoundError ignored) {
        }
        return 0;
    }

    /** Capacity of a disk of any kind, in the same unit as {@link #getDiskUsed}; 0 for anything else. */
    public static long getDiskCapacity(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        if (stack.getItem() instanceof StorageDiskItem disk) return disk.getCapacity();
        if (stack.getItem() instanceof FluidDiskItem disk) return disk.getCapacityInMB();
        try {
            // Dividing getDiskUsed by this gives the fill ratio, e.g. 250 of 1000 mB is a quarter;
            // the 0 returned for non-disks must be guarded before dividing.
            if (stack.getItem() instanceof ChemicalDiskItem disk) return disk.getCapacityInMB();
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            if (stack.getItem() instanceof SourceDiskItem disk) return disk.getCapacity();
        } catch (NoClassDefFoundError ignored) {
        }
        return 0;
    }

    /* ---------- AbstractContainerMenu ---------- */

    @Override
    public boolean stillValid(@Nonnull Player player) {
        // Client placeholders and menus without a level are always kept open.
        if (access == ContainerLevelAccess.NULL || drive == null) return true;
        if (!stillValid(access, player, GreatStorageModBlocks.UNIVERSAL_DRIVE.get())) return false;
        INetwork network = drive.getNetwork();
        // With no network the menu stays valid; otherwise the player needs the network's blocks
        // permission.
        return network == null || network.getPermissions(player).blocks();
    }

    @Override
    @Nonnull
    public ItemStack quickMoveStack(@Nonnull Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack result = current.copy();

        if (index < DISK_SLOTS) {
            // Disks taken out of the drive fill the inventory and hotbar starting from the last
            // slot.
            if (!moveItemStackTo(current, PLAYER_INV_START, HOTBAR_END, true)) return ItemStack.EMPTY;
        } else if (!UniversalDriveBlockEntity.isAnyDiskItem(current)
                || !moveItemStackTo(current, 0, DISK_SLOTS, false)) {
            // Non-disks, and disks the drive slots took none of, move between main inventory and
            // hotbar instead.
            if (index < PLAYER_INV_END) {
                if (!moveItemStackTo(current, PLAYER_INV_END, HOTBAR_END, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(current, PLAYER_INV_START, PLAYER_INV_END, false)) {
                return ItemStack.EMPTY;
            }
        }

        // An emptied source slot is cleared; the returned copy signals that something moved, and
        // an empty return ends the shift-click loop.
        if (current.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}

/*
 * Menu for an importer or exporter part on one face of a cable block, distinguished only by its
 * menu type. The constructor looks up the part on that face and binds its filter and upgrade
 * handlers to slots; when there is no such part, it uses blank local handlers so the slot count
 * and indices stay the same. Filter slots are ghosts handled in `clicked`, and upgrade slots take
 * one `UpgradeItem` each. Every change to those slots marks the cable as changed, and `stillValid`
 * reads the block entity at `cablePos` again on each call.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.cable.part.ExporterCablePart;
import net.solvetro.greatstorage.cable.part.ImporterCablePart;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.UpgradeItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Importer / Exporter part menu: 9 ghost filter slots (a click copies the
 * carried item, nothing is consumed), 4 upgrade slots, player inventory.
 */
public class IOPartMenu extends AbstractContainerMenu {

    /**
     * Screen coordinates for the 3x3 filter grid, the upgrade column and the player inventory
     * rows.
     */
    public static final int FILTER_SLOTS = 9;
    public static final int UPGRADE_SLOTS = 4;
    public static final int FILTER_X = 62;
    public static final int FILTER_Y = 20;
    public static final int UPGRADE_X = 152;
    public static final int UPGRADE_Y = 17;
    public static final int PLAYER_INV_Y = 104;
    public static final int HOTBAR_Y = 162;

    /**
     * Menu slot ranges: filters 0-8, upgrades 9-12, main inventory 13-39 and hotbar 40-48, with
     * `SLOT_END` (49) exclusive.
     */
    public static final int UPGRADE_START = FILTER_SLOTS;
    public static final int INV_START = UPGRADE_START + UPGRADE_SLOTS;
    public static final int HOTBAR_START = INV_START + 27;
    public static final int SLOT_END = HOTBAR_START + 9;

    @Nullable
    private final CableBlockEntity cable;
    /**
     * The position is kept apart from `cable` because `cable` is null when the client finds no
     * cable there, while `stillValid` still needs the position.
     */
    private final BlockPos cablePos;
    private final Direction face;

    public static IOPartMenu createImporter(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        return fromBuffer(GreatStorageModMenus.IMPORTER_PART.get(), id, playerInv, buf);
    }

    public static IOPartMenu createExporter(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        return fromBuffer(GreatStorageModMenus.EXPORTER_PART.get(), id, playerInv, buf);
    }

    /** Reads [BlockPos][Direction], as written by ICablePart.writeOpenData. */
    private static IOPartMenu fromBuffer(MenuType<?> type, int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        Direction face = buf.readEnum(Direction.class);
        // Null when no cable block entity is at the position; the menu is still built, with
        // fallback handlers.
        CableBlockEntity cable = playerInv.player.level().getBlockEntity(pos) instanceof CableBlockEntity c ? c : null;
        return new IOPartMenu(type, id, playerInv, cable, face, pos);
    }

    public IOPartMenu(MenuType<?> type, int id, Inventory playerInv, CableBlockEntity cable, Direction face) {
        // `cable` must be non-null here, since its position is read directly.
        this(type, id, playerInv, cable, face, cable.getBlockPos());
    }

    private IOPartMenu(MenuType<?> type, int id, Inventory playerInv, @Nullable CableBlockEntity cable,
                       Direction face, BlockPos cablePos) {
        super(type, id);
        this.cable = cable;
        this.cablePos = cablePos;
        this.face = face;

        ICablePart part = cable != null ? cable.getPart(face) : null;
        IItemHandler filters;
        IItemHandler upgrades;
        if (part instanceof ImporterCablePart importer) {
            filters = importer.getFilterHandler();
            upgrades = importer.getUpgradeHandler();
        } else if (part instanceof ExporterCablePart exporter) {
            filters = exporter.getFilterHandler();
            upgrades = exporter.getUpgradeHandler();
        } else {
            // These fallback handlers belong to this menu only, so their contents are not saved
            // with any cable.
            filters = new ItemStackHandler(FILTER_SLOTS);
            upgrades = new ItemStackHandler(UPGRADE_SLOTS);
        }

        for (int i = 0; i < FILTER_SLOTS; i++) {
            // Filters fill a 3x3 grid row by row: i = 4 gives x 62 + 18 = 80 and y 20 + 18 = 38.
            addSlot(new SlotItemHandler(filters, i, FILTER_X + (i % 3) * 18, FILTER_Y + (i / 3) * 18) {
                @Override
                public boolean mayPickup(Player player) {
                    // Ghost contents must never be taken out through normal slot handling;
                    // `clicked` sets and clears them directly.
                    return false;
                }

                @Override
                public void setChanged() {
                    super.setChanged();
                    markCableChanged();
                }
            });
        }
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            addSlot(new SlotItemHandler(upgrades, i, UPGRADE_X, UPGRADE_Y + i * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Requires an `UpgradeItem` and also the handler's own acceptance check.
                    return stack.getItem() instanceof UpgradeItem && super.mayPlace(stack);
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    // One item per upgrade slot, so each upgrade occupies its own slot.
                    return 1;
                }

                @Override
                public void setChanged() {
                    super.setChanged();
                    markCableChanged();
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory indices 9-35 become menu slots 13-39; the hotbar below uses
                // inventory 0-8 as slots 40-48.
                addSlot(new Slot(playerInv, col + (row + 1) * 9, 8 + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, HOTBAR_Y));
        }
    }

    @Nullable
    public CableBlockEntity getCable() {
        return cable;
    }

    public Direction getFace() {
        return face;
    }

    @Nullable
    private ICablePart getPart() {
        return cable != null ? cable.getPart(face) : null;
    }

    public boolean isExporter() {
        return getPart() instanceof ExporterCablePart;
    }

    /**
     * False when the face holds neither part type, including when the cable is missing.
     */
    public boolean isRoundRobin() {
        ICablePart part = getPart();
        if (part instanceof ExporterCablePart exporter) return exporter.isRoundRobin();
        if (part instanceof ImporterCablePart importer) return importer.isRoundRobin();
        return false;
    }

    /** Filter slots are ghosts: a click stores a one-item copy of the carried stack, an empty hand clears. */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only pickup and shift-click act on filter slots; other click types such as swap, throw
        // or drag do nothing there.
        if (slotId >= 0 && slotId < FILTER_SLOTS) {
            if (clickType != ClickType.PICKUP && clickType != ClickType.QUICK_MOVE) return;
            ItemStack carried = getCarried();
            Slot slot = slots.get(slotId);
            // A click while carrying an item stores a one-count copy and leaves the cursor
            // unchanged. An empty-hand click or a shift-click clears the filter.
            if (clickType == ClickType.PICKUP && !carried.isEmpty()) {
                slot.set(carried.copyWithCount(1));
            } else {
                slot.set(ItemStack.EMPTY);
            }
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /** Filters and upgrades live in the part: any slot change must get the cable saved. */
    private void markCableChanged() {
        // Saving depends on the cable block entity, so with no cable a change is kept only in the
        // menu's local handler.
        if (cable != null) cable.setChanged();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking a ghost filter does nothing.
        if (index < FILTER_SLOTS) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack result = current.copy();

        if (index < INV_START) {
            // Upgrades go back into the player inventory, filled from the end (`true`), so the
            // hotbar is tried before the main rows.
            if (!moveItemStackTo(current, INV_START, SLOT_END, true)) return ItemStack.EMPTY;
        } else if (!(current.getItem() instanceof UpgradeItem)
                || !moveItemStackTo(current, UPGRADE_START, INV_START, false)) {
            if (index < HOTBAR_START) {
                if (!moveItemStackTo(current, HOTBAR_START, SLOT_END, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(current, INV_START, HOTBAR_START, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (current.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes if the cable is gone or the face no longer holds an importer or exporter
        // part.
        if (!(player.level().getBlockEntity(cablePos) instanceof CableBlockEntity current)) return false;
        ICablePart part = current.getPart(face);
        if (!(part instanceof ImporterCablePart) && !(part instanceof ExporterCablePart)) return false;
        // 64 is 8 squared, so the player must be within 8 blocks of the cable's centre.
        if (player.distanceToSqr(cablePos.getX() + 0.5, cablePos.getY() + 0.5, cablePos.getZ() + 0.5) > 64.0) {
            return false;
        }
        INetwork network = current.getNetwork();
        // With no network there is nothing to check; otherwise the player needs the blocks
        // permission.
        return network == null || network.getPermissions(player).blocks();
    }
}

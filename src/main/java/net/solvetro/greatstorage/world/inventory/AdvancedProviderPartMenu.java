/*
 * Menu for a provider cable part holding directional patterns, laid out in three rows above the
 * player inventory. The constructor derives the column count, the centred grid x and the inventory
 * and hotbar y values from the pattern count, and the getters expose them. Pattern slots come
 * first, then 27 inventory and 9 hotbar slots. quickMoveStack computes its ranges from that order,
 * and stillValid closes the menu once the part is gone, the player is out of reach or the network
 * denies permission.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.cable.part.AdvancedProviderCablePart;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.DirectionalPatternItem;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Advanced / Enhanced / Elite provider part menu: 3, 6 or 9 directional
 * pattern slots in three rows, then the player inventory.
 */
public class AdvancedProviderPartMenu extends AbstractContainerMenu {

    public static final int GUI_WIDTH = 176;
    public static final int BASE_GRID_Y = 17;
    public static final int INV_X = 7;

    /**
     * Layout values fixed in the constructor; with 9 pattern slots they are 3 columns, gridX 61,
     * invY 85, hotbarY 143 and guiHeight 168.
     */
    private final int patternSlots;
    private final int gridCols;
    private final int gridRows;
    private final int gridX;
    private final int guiHeight;
    private final int invY;
    private final int hotbarY;

    @Nullable
    private final CableBlockEntity cable;
    @Nullable
    private final Direction face;

    /** Client constructor: the buffer is not needed, slot contents arrive by the normal sync. */
    public AdvancedProviderPartMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // Always builds a 3-slot layout backed by a fresh empty handler.
        this(GreatStorageModMenus.ADVANCED_PROVIDER_PART.get(), containerId, playerInv, null, null, 3);
    }

    public AdvancedProviderPartMenu(MenuType<?> menuType, int containerId, Inventory playerInv,
                                    @Nullable CableBlockEntity cable, @Nullable Direction face, int patternSlots) {
        super(menuType, containerId);
        this.cable = cable;
        this.face = face;
        this.patternSlots = patternSlots;
        this.gridRows = 3;
        // patternSlots / 3, at least one: 3 gives 1, 6 gives 2 and 9 gives 3.
        this.gridCols = Math.max(1, patternSlots / gridRows);
        // Centres the grid: 2 columns give (176 - 36) / 2 = 70.
        this.gridX = (GUI_WIDTH - gridCols * 18) / 2;
        // The inventory starts 14 pixels under the grid, the hotbar 4 pixels under the inventory,
        // and the GUI ends 7 pixels under the hotbar.
        this.invY = BASE_GRID_Y + gridRows * 18 + 14;
        this.hotbarY = invY + 3 * 18 + 4;
        this.guiHeight = hotbarY + 18 + 7;

        // Uses the part's own handler when this cable face holds an AdvancedProviderCablePart,
        // otherwise an empty handler with patternSlots slots.
        IItemHandler patterns = cable != null && face != null
                && cable.getPart(face) instanceof AdvancedProviderCablePart part
                ? part.getPatternHandler()
                : new ItemStackHandler(patternSlots);
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                // Handler indices run row by row: with 2 columns, row 1 col 0 is index 2.
                addSlot(new SlotItemHandler(patterns, col + row * gridCols,
                        gridX + col * 18, BASE_GRID_Y + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return stack.getItem() instanceof DirectionalPatternItem;
                    }
                });
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + (row + 1) * 9, INV_X + col * 18, invY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, INV_X + col * 18, hotbarY));
        }
    }

    public int getPatternSlots() { return patternSlots; }
    public int getGridCols()    { return gridCols; }
    public int getGridRows()    { return gridRows; }
    public int getGridX()       { return gridX; }
    public int getGuiHeight()   { return guiHeight; }
    public int getInvY()        { return invY; }
    public int getHotbarY()     { return hotbarY; }

    @Nullable
    public CableBlockEntity getCable() { return cable; }

    @Nullable
    public Direction getFace() { return face; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();

        // With 6 pattern slots, the inventory spans 6-32 and the hotbar 33-41.
        int slotInv = patternSlots;
        int slotHotbar = patternSlots + 27;
        int slotEnd = patternSlots + 36;

        // Patterns go to the player slots and directional patterns go to the grid; anything else
        // swaps between inventory and hotbar.
        if (index < slotInv) {
            if (!moveItemStackTo(stack, slotInv, slotEnd, false)) return ItemStack.EMPTY;
        } else if (stack.getItem() instanceof DirectionalPatternItem) {
            if (!moveItemStackTo(stack, 0, slotInv, false)) return ItemStack.EMPTY;
        } else if (index < slotHotbar) {
            if (!moveItemStackTo(stack, slotHotbar, slotEnd, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, slotInv, slotHotbar, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY when nothing moved ends the caller's repeated shift-click.
        if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        if (cable == null || face == null) return true;
        if (cable.isRemoved() || !(cable.getPart(face) instanceof AdvancedProviderCablePart)) return false;
        // 64 is a squared distance, which gives a reach of 8 blocks from the cable's centre.
        if (player.distanceToSqr(cable.getBlockPos().getX() + 0.5, cable.getBlockPos().getY() + 0.5,
                cable.getBlockPos().getZ() + 0.5) >= 64) return false;
        INetwork network = cable.getNetwork();
        // A cable with no network stays open to anyone; otherwise the player needs block
        // permission.
        return network == null || network.getPermissions(player).blocks();
    }
}

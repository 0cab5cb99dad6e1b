package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.PatternProviderBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.CraftingPatternItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Pattern Provider container.
 * Layout sizes are parameterised by the pattern slot count, laid out in 3 rows:
 *   9-slot → 3×3 grid — matches vanilla crafting-table arrangement
 */
public class PatternProviderMenu extends AbstractContainerMenu {

    // GUI dimensions — 176 px wide matches vanilla inventory
    public static final int GUI_WIDTH  = 176;
    // Pattern grid top row Y (below title bar)
    public static final int BASE_GRID_Y = 17;
    // Player inventory left edge (7px margin on each side)
    public static final int INV_X       = 7;

    private final int patternSlots;
    private final int gridCols;
    private final int gridRows;
    private final int gridX;     // centred pattern-grid left edge
    private final int guiHeight; // total height
    private final int invY;
    private final int hotbarY;

    @Nullable
    private final PatternProviderBlockEntity be;

    // ── Client constructor (buffer is ignored; always 9 slots, no block entity) ──
    public PatternProviderMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(GreatStorageModMenus.PATTERN_PROVIDER.get(), containerId, playerInv, null, 9);
    }

    // ── Server constructor ──
    public PatternProviderMenu(int containerId, Inventory playerInv, @Nullable PatternProviderBlockEntity be) {
        this(GreatStorageModMenus.PATTERN_PROVIDER.get(), containerId, playerInv, be, 9);
    }

    // ── Full constructor with explicit menu type and slot count ────────────────
    public PatternProviderMenu(MenuType<?> menuType, int containerId, Inventory playerInv,
                               @Nullable PatternProviderBlockEntity be, int patternSlots) {
        super((MenuType<? extends AbstractContainerMenu>) menuType, containerId);
        this.be = be;
        this.patternSlots = patternSlots;

        // Always 3 rows; column count follows from the slot count
        this.gridRows = 3;
        this.gridCols = patternSlots / gridRows;

        // Centre the pattern grid in the 176-px wide GUI
        int gridW = gridCols * 18;
        this.gridX = (GUI_WIDTH - gridW) / 2;

        // Y positions derived from row count
        int gridBottom = BASE_GRID_Y + gridRows * 18;
        this.invY     = gridBottom + 14;
        this.hotbarY  = invY + 3 * 18 + 4;        // hotbar follows inventory + 4px gap
        this.guiHeight = hotbarY + 18 + 7;        // bottom margin

        // ── Pattern slots ──────────────────────────────────────────────────
        if (be != null) {
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < gridCols; col++) {
                    this.addSlot(new SlotItemHandler(be.getPatternHandler(),
                            col + row * gridCols,
                            gridX + col * 18,
                            BASE_GRID_Y + row * 18) {
                        @Override
                        public boolean mayPlace(ItemStack stack) {
                            return stack.getItem() instanceof CraftingPatternItem
                                    || stack.getItem() instanceof ProcessPatternItem;
                        }
                    });
                }
            }
        } else {
            // Client-side dummy slots
            var dummy = new SimpleContainer(patternSlots);
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < gridCols; col++) {
                    this.addSlot(new Slot(dummy, col + row * gridCols,
                            gridX + col * 18,
                            BASE_GRID_Y + row * 18) {
                        @Override
                        public boolean mayPlace(ItemStack stack) {
                            return stack.getItem() instanceof CraftingPatternItem
                                    || stack.getItem() instanceof ProcessPatternItem;
                        }
                    });
                }
            }
        }

        // ── Player inventory (3×9) ─────────────────────────────────────────
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInv, col + (row + 1) * 9, INV_X + col * 18, invY + row * 18));
            }
        }

        // ── Hotbar ────────────────────────────────────────────────────────
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, INV_X + col * 18, hotbarY));
        }
    }

    // ── Accessors for Screen ──────────────────────────────────────────────────

    public int getPatternSlots() { return patternSlots; }
    public int getGridCols()    { return gridCols; }
    public int getGridRows()    { return gridRows; }
    public int getGridX()       { return gridX; }
    public int getGuiHeight()   { return guiHeight; }
    public int getInvY()        { return invY; }
    public int getHotbarY()     { return hotbarY; }

    // ── Shift-click ───────────────────────────────────────────────────────────

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return result;

        ItemStack stack = slot.getItem();
        result = stack.copy();

        int slotInv    = patternSlots;              // first player-inventory slot
        int slotHotbar = patternSlots + 27;         // first hotbar slot
        int slotEnd    = patternSlots + 36;         // one past last hotbar slot

        if (index < slotInv) {
            // pattern slot → player inventory
            if (!this.moveItemStackTo(stack, slotInv, slotEnd, false))
                return ItemStack.EMPTY;
        } else if (stack.getItem() instanceof CraftingPatternItem
                || stack.getItem() instanceof ProcessPatternItem) {
            // player slot → pattern slots
            if (!this.moveItemStackTo(stack, 0, slotInv, false))
                return ItemStack.EMPTY;
        } else if (index < slotHotbar) {
            // player main inventory ↔ hotbar
            if (!this.moveItemStackTo(stack, slotHotbar, slotEnd, false))
                return ItemStack.EMPTY;
        } else {
            // hotbar ↔ player main inventory
            if (!this.moveItemStackTo(stack, slotInv, slotInv + 27, false))
                return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        if (be == null) return true;

        // Proximity check
        if (player.distanceToSqr(be.getBlockPos().getX() + 0.5,
                be.getBlockPos().getY() + 0.5,
                be.getBlockPos().getZ() + 0.5) >= 64) return false;

        // Permission check — reject if the network denies the player block access
        var network = be.getNetwork();
        return network == null || network.getPermissions(player).blocks();
    }
}

/*
 * Lets the player drag an item or a Mekanism chemical from JEI onto the Pattern Encoder's ghost
 * slots. getTargetsTyped converts the dragged ingredient to a stack once. It then builds one drop
 * area for each slot that the menu's current mode uses. Each area is a SlotTarget holding that
 * stack, and a drop on it sends a set-slot packet to the server instead of changing the menu on
 * the client.
 */
package net.solvetro.greatstorage.compat.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.solvetro.greatstorage.client.gui.PatternEncoderScreen;
import net.solvetro.greatstorage.network.packet.PatternEncoderSetSlotPacket;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * JEI drag-to-place for the Pattern Encoder: items dropped on the ghost slots
 * that the current mode shows are sent to the server as a copy; Mekanism chemicals as chemical phantoms.
 */
public class PatternEncoderGhostIngredientHandler implements IGhostIngredientHandler<PatternEncoderScreen> {

    @Override
    public <I> List<Target<I>> getTargetsTyped(PatternEncoderScreen gui, ITypedIngredient<I> ingredient, boolean doStart) {
        List<Target<I>> targets = new ArrayList<>();
        // Non-item ingredients go through the shared chemical conversion; fluids and other types
        // come back empty and get no targets.
        ItemStack dragged = ingredient.getItemStack().orElseGet(() -> PatternEncoderProcessTransferHandler.chemicalPhantom(ingredient));
        if (dragged.isEmpty()) return targets;

        PatternEncoderMenu menu = gui.getMenu();
        int left = gui.getGuiLeft();
        int top = gui.getGuiTop();
        int mode = menu.getMode();
        if (mode == PatternEncoderMenu.MODE_SMITHING) {
            // Template, base and addition are drawn in a row on the result line
            for (int col = 0; col < 3; col++) {
                // The area is built from GRID_X and getResultY instead of the Slot's coordinates;
                // for col 2 it starts 36 pixels right of GRID_X.
                targets.add(new SlotTarget<>(PatternEncoderMenu.SLOT_GRID + col, mode,
                        new Rect2i(left + PatternEncoderMenu.GRID_X + col * 18, top + menu.getResultY(), 16, 16), dragged));
            }
        } else {
            // Grid targets per mode: stonecutter 1, any other non-smithing mode 9. Smithing and
            // process add the result slot below, and process adds two more output slots, for 12 in
            // all.
            int gridSlots = mode == PatternEncoderMenu.MODE_STONECUTTER ? 1 : 9;
            for (int i = 0; i < gridSlots; i++) {
                targets.add(slotTarget(gui, PatternEncoderMenu.SLOT_GRID + i, mode, dragged));
            }
        }
        if (mode == PatternEncoderMenu.MODE_SMITHING || mode == PatternEncoderMenu.MODE_PROCESS) {
            targets.add(slotTarget(gui, PatternEncoderMenu.SLOT_RESULT, mode, dragged));
        }
        if (mode == PatternEncoderMenu.MODE_PROCESS) {
            targets.add(slotTarget(gui, PatternEncoderMenu.SLOT_PROC_OUT2, mode, dragged));
            targets.add(slotTarget(gui, PatternEncoderMenu.SLOT_PROC_OUT3, mode, dragged));
        }
        return targets;
    }

    /**
     * A 16x16 drop area over the slot's own position, shifted by the screen's left and top edges.
     */
    private static <I> Target<I> slotTarget(PatternEncoderScreen gui, int slotId, int mode, ItemStack stack) {
        Slot slot = gui.getMenu().getSlot(slotId);
        return new SlotTarget<>(slotId, mode, new Rect2i(gui.getGuiLeft() + slot.x, gui.getGuiTop() + slot.y, 16, 16), stack);
    }

    @Override
    public void onComplete() {
    }

    /**
     * Holds the mode from when the targets were built, so the count sent on drop follows that
     * mode.
     */
    private record SlotTarget<I>(int slotId, int mode, Rect2i area, ItemStack stack) implements Target<I> {
        @Override
        public Rect2i getArea() {
            return area;
        }

        @Override
        public void accept(I ingredient) {
            // Process patterns keep the dragged amount, the other modes use single items
            int count = mode == PatternEncoderMenu.MODE_PROCESS ? stack.getCount() : 1;
            // The JEI ingredient passed in is ignored; the stack converted in getTargetsTyped is
            // sent, with its full count in process mode and as a single item otherwise.
            PacketDistributor.sendToServer(new PatternEncoderSetSlotPacket(slotId, stack.copyWithCount(count)));
        }
    }
}

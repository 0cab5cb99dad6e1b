/*
 * Gives JEI one drop target for each filter slot of an Importer or Exporter screen. A drop sends
 * the dragged stack and the slot index to the server.
 */
package net.solvetro.greatstorage.compat.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.solvetro.greatstorage.client.gui.IOPartScreen;
import net.solvetro.greatstorage.network.packet.IOPartSetSlotPacket;
import net.solvetro.greatstorage.world.inventory.IOPartMenu;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * JEI drag-to-place for the Importer / Exporter: items dropped on one of the
 * nine filter slots become that filter; Mekanism chemicals as chemical phantoms.
 */
public class IOPartGhostIngredientHandler implements IGhostIngredientHandler<IOPartScreen> {

    @Override
    public <I> List<Target<I>> getTargetsTyped(IOPartScreen gui, ITypedIngredient<I> ingredient, boolean doStart) {
        List<Target<I>> targets = new ArrayList<>();
        // Item ingredients are used as they are, and others go through chemicalPhantom. An empty
        // result yields no targets, so that ingredient cannot be dropped here.
        ItemStack dragged = ingredient.getItemStack().orElseGet(() -> PatternEncoderProcessTransferHandler.chemicalPhantom(ingredient));
        if (dragged.isEmpty()) return targets;

        IOPartMenu menu = gui.getMenu();
        // The filter slots are taken to be menu slots 0 to FILTER_SLOTS - 1.
        for (int i = 0; i < IOPartMenu.FILTER_SLOTS; i++) {
            Slot slot = menu.getSlot(i);
            // Slot positions are relative to the screen's left and top edges, so they are shifted
            // into screen coordinates to form a 16x16 hit area.
            targets.add(new FilterTarget<>(i, new Rect2i(gui.getGuiLeft() + slot.x, gui.getGuiTop() + slot.y, 16, 16), dragged));
        }
        return targets;
    }

    @Override
    public void onComplete() {
    }

    private record FilterTarget<I>(int slot, Rect2i area, ItemStack stack) implements Target<I> {
        @Override
        public Rect2i getArea() {
            return area;
        }

        @Override
        public void accept(I ingredient) {
            // Sends the stack captured when the targets were built, not the accepted ingredient,
            // as a single-item copy.
            PacketDistributor.sendToServer(new IOPartSetSlotPacket(slot, stack.copyWithCount(1)));
        }
    }
}

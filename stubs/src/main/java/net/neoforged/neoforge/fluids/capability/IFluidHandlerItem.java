// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.IFluidHandlerItem: a fluid handler living in an item stack.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container stack after the fills and drains done so far (e.g. an empty bucket after draining). */
    ItemStack getContainer();
}

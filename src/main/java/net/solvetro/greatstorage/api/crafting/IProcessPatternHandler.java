/*
 * Moves items and fluids to and from nearby machines: it pushes inputs in, pulls expected outputs
 * back, and checks whether enough fluid output is ready, with fluid amounts in millibuckets.
 */
package net.solvetro.greatstorage.api.crafting;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IProcessPatternHandler {

    boolean pushToMachine(List<ItemStack> items);

    /**
     * Takes the stacks it expects back, so the result can be compared with what was asked for.
     */
    List<ItemStack> pullFromMachine(List<ItemStack> expectedOutputs);

    boolean pushFluidToMachine(FluidStack fluid, long millibuckets);

    long pullFluidFromMachine(FluidStack fluid, long millibuckets);

    boolean isFluidOutputReady(FluidStack fluidInput, long requiredOutputAmount);

    List<BlockPos> getAdjacentMachinePositions();
}

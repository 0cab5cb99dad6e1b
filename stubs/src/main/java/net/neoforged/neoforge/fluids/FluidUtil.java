// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidUtil: reads the fluid held by an item through its fluid capability.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {
    }

    /** The fluid a single item of {@code container} would give when fully drained, or empty if it has no fluid handler. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.isEmpty()) return Optional.empty();
        IFluidHandlerItem handler = Capabilities.FluidHandler.ITEM.getCapability(container.copyWithCount(1), null);
        if (handler == null) return Optional.empty();
        return Optional.of(handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE));
    }
}

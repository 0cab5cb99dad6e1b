/*
 * Identifies a stored fluid by its fluid and component patch, leaving out the amount. Stacks that
 * differ only in amount therefore map to the same key, and toStack rebuilds a stack of a chosen
 * size.
 */
package net.solvetro.greatstorage.storage.channel;

import java.util.Objects;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public record FluidStorageKey(Fluid fluid, DataComponentPatch components) {

    public static FluidStorageKey of(FluidStack stack) {
        return new FluidStorageKey(stack.getFluid(), stack.getComponentsPatch());
    }

    public FluidStack toStack(int amount) {
        // The fluid is wrapped back into a registry holder for the FluidStack constructor.
        return new FluidStack(BuiltInRegistries.FLUID.wrapAsHolder(fluid), amount, components);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof FluidStorageKey other) {
            return this.fluid == other.fluid && Objects.equals(this.components, other.components);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the fluid by identity to match the reference comparison in equals.
        return 31 * System.identityHashCode(fluid) + Objects.hashCode(components);
    }
}

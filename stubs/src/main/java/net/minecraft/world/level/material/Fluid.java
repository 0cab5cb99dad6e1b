// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid kind, with NeoForge's fluid type.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.fluids.FluidType;

public class Fluid {
    private final FluidType fluidType;
    private final Item bucket;

    public Fluid(FluidType fluidType, Item bucket) {
        this.fluidType = fluidType;
        this.bucket = bucket;
    }

    public FluidType getFluidType() {
        return fluidType;
    }

    public Item getBucket() {
        return bucket;
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.getKey(this));
    }
}

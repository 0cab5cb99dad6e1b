// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids, registered under their ids.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", Items.AIR);
    public static final Fluid WATER = register("water", Items.WATER_BUCKET);
    public static final Fluid LAVA = register("lava", Items.LAVA_BUCKET);

    private Fluids() {
    }

    private static Fluid register(String name, Item bucket) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.FLUID.register(id, new Fluid(new FluidType(FluidType.Properties.create().descriptionId("block.minecraft." + name)), bucket));
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper: the item fluid handler of vanilla buckets.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class FluidBucketWrapper implements IFluidHandlerItem {
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    /** Host hook: registers this wrapper as the ITEM fluid capability of the empty, water and lava buckets. */
    public static void register(RegisterCapabilitiesEvent event) {
        event.registerItem(Capabilities.FluidHandler.ITEM, (stack, context) -> new FluidBucketWrapper(stack),
                Items.BUCKET, Items.WATER_BUCKET, Items.LAVA_BUCKET);
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    /**
     * Finds the fluid by scanning the fluid registry for the first one whose bucket is this item,
     * where NeoForge reads the fluid held by the BucketItem itself.
     */
    public FluidStack getFluid() {
        Item item = container.getItem();
        if (container.isEmpty() || item == Items.BUCKET) return FluidStack.EMPTY;
        Fluid empty = Fluids.EMPTY;
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            if (fluid != empty && fluid.getBucket() == item) {
                return new FluidStack(fluid, FluidType.BUCKET_VOLUME);
            }
        }
        return FluidStack.EMPTY;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return FluidType.BUCKET_VOLUME;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        // NeoForge's wrapper returns true here and checks whether a fluid can go in a bucket only
        // inside fill; this stub rejects any fluid without a bucket item.
        return !stack.isEmpty() && stack.getFluid().getBucket() != null && stack.getFluid().getBucket() != Items.AIR;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || container.getItem() != Items.BUCKET
                || resource.getAmount() < FluidType.BUCKET_VOLUME || !isFluidValid(0, resource)) {
            return 0;
        }
        if (action.execute()) {
            container = new ItemStack(resource.getFluid().getBucket());
        }
        return FluidType.BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) return FluidStack.EMPTY;
        FluidStack contained = getFluid();
        if (contained.isEmpty() || !FluidStack.isSameFluidSameComponents(contained, resource)) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.getCount() != 1 || maxDrain < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack contained = getFluid();
        if (contained.isEmpty()) return FluidStack.EMPTY;
        if (action.execute()) {
            container = new ItemStack(Items.BUCKET);
        }
        return contained;
    }
}

/*
 * Wraps a fluid or a chemical in a filter phantom stack by writing a type string and a data
 * compound into its CustomData. Fluids go through FluidStack's codec in both directions. Chemicals
 * are stored and returned as a raw compound with no parsing. Each reader first checks the item
 * type and the type string, so a stack of the wrong kind yields null, false or zero rather than an
 * error.
 */
package net.solvetro.greatstorage.item;

import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * A phantom item representing a fluid or chemical, stored in its
 * CustomData as a type string plus the encoded fluid/chemical data.
 */
public class FilterPhantomItem extends Item {

    public static final String TAG_TYPE = "PhantomType";
    public static final String TAG_DATA = "PhantomData";
    public static final String TYPE_FLUID = "fluid";
    public static final String TYPE_CHEMICAL = "chemical";

    public FilterPhantomItem(Properties properties) {
        super(properties);
    }

    // ---- Fluid ----

    public static ItemStack forFluid(FluidStack fluid) {
        var stack = new ItemStack(GreatStorageModItems.FILTER_PHANTOM.get());
        // getOrThrow throws if the codec reports an error, so a fluid it cannot encode fails here
        // instead of producing a phantom with missing data.
        CompoundTag fluidTag = (CompoundTag) FluidStack.CODEC.encodeStart(NbtOps.INSTANCE, fluid).getOrThrow();
        // CustomData.update applies the edit to a copy of the stack's current tag and stores the
        // result back, so both keys land in one component update.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(TAG_TYPE, TYPE_FLUID);
            tag.put(TAG_DATA, fluidTag);
        });
        return stack;
    }

    @Nullable
    public static FluidStack getFluid(ItemStack stack) {
        if (!(stack.getItem() instanceof FilterPhantomItem)) return null;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        var tag = data.copyTag();
        // A missing type key never equals the fluid constant, so untyped or chemical phantoms
        // return null here.
        if (!TYPE_FLUID.equals(tag.getString(TAG_TYPE))) return null;
        if (!tag.contains(TAG_DATA)) return null;
        // A data compound the codec cannot parse yields null rather than throwing.
        return FluidStack.CODEC.parse(NbtOps.INSTANCE, tag.getCompound(TAG_DATA)).result().orElse(null);
    }

    public static boolean isFluidPhantom(ItemStack stack) {
        if (!(stack.getItem() instanceof FilterPhantomItem)) return false;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        // Only the type string is checked, not the data, so this can be true where getFluid
        // returns null; isPhantom inherits that.
        return TYPE_FLUID.equals(data.copyTag().getString(TAG_TYPE));
    }

    // ---- Chemical ----

    /**
     * Create a chemical phantom from a raw chemical tag compound.
     */
    public static ItemStack forChemicalTag(CompoundTag chemicalNbt) {
        var stack = new ItemStack(GreatStorageModItems.FILTER_PHANTOM.get());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(TAG_TYPE, TYPE_CHEMICAL);
            // The compound is stored as given with no check of its contents; getChemicalAmount
            // later reads a long named amount from it.
            tag.put(TAG_DATA, chemicalNbt);
        });
        return stack;
    }

    @Nullable
    public static CompoundTag getChemicalTag(ItemStack stack) {
        if (!(stack.getItem() instanceof FilterPhantomItem)) return null;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        var tag = data.copyTag();
        if (!TYPE_CHEMICAL.equals(tag.getString(TAG_TYPE))) return null;
        if (!tag.contains(TAG_DATA)) return null;
        return tag.getCompound(TAG_DATA);
    }

    public static boolean isChemicalPhantom(ItemStack stack) {
        if (!(stack.getItem() instanceof FilterPhantomItem)) return false;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        return TYPE_CHEMICAL.equals(data.copyTag().getString(TAG_TYPE));
    }

    // ---- Helpers ----

    public static long getFluidAmount(ItemStack stack) {
        var fluid = getFluid(stack);
        return fluid != null ? fluid.getAmount() : 0;
    }

    public static long getChemicalAmount(ItemStack stack) {
        var tag = getChemicalTag(stack);
        if (tag == null) return 0;
        // Zero both when the stack is not a chemical phantom and when the stored compound lacks an
        // amount.
        return tag.contains("amount") ? tag.getLong("amount") : 0;
    }

    public static boolean isPhantom(ItemStack stack) {
        return isFluidPhantom(stack) || isChemicalPhantom(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        var fluid = getFluid(stack);
        if (fluid != null) {
            // Fluid phantoms take the fluid's own name, while chemical phantoms keep the item's
            // default name.
            return fluid.getHoverName();
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        var fluid = getFluid(stack);
        if (fluid != null) {
            tooltip.add(Component.translatable("gui.great_storage.filter_phantom.fluid"));
            return;
        }
        // The fluid branch returns early, so a stack shows at most one of the two lines, and none
        // when neither type applies.
        if (isChemicalPhantom(stack)) {
            tooltip.add(Component.translatable("gui.great_storage.filter_phantom.chemical"));
        }
    }
}

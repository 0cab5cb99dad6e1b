/*
 * Decides whether a resource is barred from storage, based on lists in GreatStorageConfig.
 * isBlacklisted picks a check by the channel's id. Items are matched by registry id against the
 * item list, fluids against the fluid list, and both are also checked against the shared tag list
 * in their own registry. A resource from any other channel is passed to the Mekanism helper.
 */
package net.solvetro.greatstorage.config;

import java.util.List;

import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.solvetro.greatstorage.compat.mekanism.MekanismBlacklistHelper;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public final class BlacklistHelper {

    private BlacklistHelper() {}

    @SuppressWarnings("unchecked")
    public static <T> boolean isBlacklisted(IStorageChannel<T> channel, T resource) {
        // These casts are unchecked and rely on the item channel carrying ItemStorageKey values
        // and the fluid channel carrying FluidStack values.
        if (channel.getId().equals(ItemStorageChannel.ID)) {
            return isItemBlacklisted((ItemStorageKey) resource);
        }
        if (channel.getId().equals(FluidStorageChannel.ID)) {
            return isFluidBlacklisted((FluidStack) resource);
        }
        // If the helper's Mekanism classes cannot be loaded, the NoClassDefFoundError is caught
        // and the method falls through to false.
        try {
            if (MekanismBlacklistHelper.isChemicalBlacklisted(resource)) {
                return true;
            }
        } catch (NoClassDefFoundError ignored) {
        }
        return false;
    }

    private static boolean isItemBlacklisted(ItemStorageKey key) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(key.item());
        String itemIdStr = itemId.toString();
        List<? extends String> itemList = GreatStorageConfig.itemBlacklist.get();
        for (String entry : itemList) {
            if (entry.equals(itemIdStr)) return true;
        }
        List<? extends String> tagList = GreatStorageConfig.tagBlacklist.get();
        if (!tagList.isEmpty()) {
            for (String tagStr : tagList) {
                // Tag entries that are not valid resource locations are skipped. For example, a
                // string with an uppercase letter parses to null and is ignored.
                ResourceLocation tagId = ResourceLocation.tryParse(tagStr);
                if (tagId == null) continue;
                TagKey<Item> tag = TagKey.create(BuiltInRegistries.ITEM.key(), tagId);
                // Each valid entry is built as an item tag and tested on the item's built-in
                // holder, so an id here matches only if an item tag with that id exists.
                if (key.item().builtInRegistryHolder().is(tag)) return true;
            }
        }
        return false;
    }

    private static boolean isFluidBlacklisted(FluidStack stack) {
        ResourceLocation fluidId = BuiltInRegistries.FLUID.getKey(stack.getFluid());
        String fluidIdStr = fluidId.toString();
        List<? extends String> fluidList = GreatStorageConfig.fluidBlacklist.get();
        for (String entry : fluidList) {
            if (entry.equals(fluidIdStr)) return true;
        }
        List<? extends String> tagList = GreatStorageConfig.tagBlacklist.get();
        if (!tagList.isEmpty()) {
            for (String tagStr : tagList) {
                ResourceLocation tagId = ResourceLocation.tryParse(tagStr);
                if (tagId == null) continue;
                // The same tag list is checked again here against the fluid registry, so one entry
                // can block both items and fluids when both registries have that tag.
                TagKey<Fluid> tag = TagKey.create(BuiltInRegistries.FLUID.key(), tagId);
                if (stack.getFluid().builtInRegistryHolder().is(tag)) return true;
            }
        }
        return false;
    }

}

/*
 * Decides whether an item or fluid matches a terminal search query. The first character picks the
 * mode: '@' matches mod namespace or mod display name, '#' matches tag ids, '$' matches item
 * tooltip text, and anything else matches the lowercased display name. A prefix with nothing after
 * it matches everything, except '$' for fluids. Terms are not lowercased here, so callers pass
 * lowercase queries.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.fluids.FluidStack;

public final class TerminalSearch {

    private TerminalSearch() {
    }

    // Prefixes: '@' mod, '#' tag, '$' tooltip; otherwise the display name is searched.
    public static boolean matches(ItemStack stack, String query) {
        // A null or empty query matches every stack.
        if (query == null || query.isEmpty()) return true;
        char prefix = query.charAt(0);
        // The term drops the prefix and surrounding spaces, so "@ mine " becomes "mine".
        String term = query.substring(1).trim();
        return switch (prefix) {
            case '@' -> term.isEmpty() || matchesMod(stack, term);
            case '#' -> term.isEmpty() || matchesTag(stack, term);
            case '$' -> term.isEmpty() || matchesTooltip(stack, term);
            // This branch searches for the whole query, including its first character and any
            // spaces.
            default -> stack.getHoverName().getString().toLowerCase().contains(query);
        };
    }

    public static boolean matchesFluid(FluidStack fluidStack, String query) {
        if (query == null || query.isEmpty()) return true;
        char prefix = query.charAt(0);
        String term = query.substring(1).trim();
        var fluid = fluidStack.getFluid();
        return switch (prefix) {
            case '@' -> term.isEmpty() || matchesMod(BuiltInRegistries.FLUID.getKey(fluid).getNamespace(), term);
            case '#' -> term.isEmpty() || matchesTag(fluid.builtInRegistryHolder().tags(), term);
            // Fluids have no tooltip search, so '$' never matches a fluid, even with an empty
            // term.
            case '$' -> false;
            default -> fluid.getFluidType().getDescription().getString().toLowerCase().contains(query);
        };
    }

    /**
     * Checks the lowercased namespace first, then looks up a loaded mod whose id equals that
     * namespace and checks its lowercased display name; with no such mod the result is false.
     */
    public static boolean matchesMod(String namespace, String term) {
        String ns = namespace.toLowerCase();
        if (ns.contains(term)) return true;
        return ModList.get().getModContainerById(ns)
                .map(m -> m.getModInfo().getDisplayName().toLowerCase().contains(term))
                .orElse(false);
    }

    private static boolean matchesMod(ItemStack stack, String term) {
        return matchesMod(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace(), term);
    }

    private static boolean matchesTag(ItemStack stack, String term) {
        return matchesTag(stack.getTags(), term);
    }

    public static boolean matchesTag(Stream<? extends TagKey<?>> tags, String term) {
        // Matches either the tag path or the full "namespace:path" string, so "log" hits on the
        // path alone while "c:ingots" needs the full id. The stream can be consumed only once.
        return tags.anyMatch(t -> t.location().getPath().contains(term)
                || t.location().toString().contains(term));
    }

    private static boolean matchesTooltip(ItemStack stack, String term) {
        // Tooltips need client classes, so on a dedicated server this is always false.
        if (!FMLEnvironment.dist.isClient()) return false;
        try {
            var mc = Minecraft.getInstance();
            // Uses the client's current level and player. Any exception from building the tooltip
            // is swallowed and counts as no match.
            List<Component> lines = stack.getTooltipLines(
                    Item.TooltipContext.of(mc.level), mc.player,
                    TooltipFlag.NORMAL);
            for (Component line : lines) {
                if (line.getString().toLowerCase().contains(term)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}

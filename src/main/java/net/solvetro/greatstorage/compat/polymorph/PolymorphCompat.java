/*
 * Looks up the crafting recipe that Polymorph has chosen for a player, for a given menu and
 * crafting input. LOADED records, once at class initialisation, whether the polymorph mod is
 * present.
 */
package net.solvetro.greatstorage.compat.polymorph;

import com.illusivesoulworks.polymorph.api.PolymorphApi;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * Optional integration with Polymorph for looking up the crafting recipe
 * a player has selected.
 */
public final class PolymorphCompat {

    public static final boolean LOADED = ModList.get().isLoaded("polymorph");

    private PolymorphCompat() {}

    public static Optional<RecipeHolder<CraftingRecipe>> getPlayerRecipe(
            AbstractContainerMenu menu, CraftingInput input, Level level, Player player) {
        // A missing Polymorph class, or any exception thrown by the lookup, is caught here instead
        // of reaching the caller.
        try {
            return PolymorphApi.getInstance().getRecipeManager()
                    .getPlayerRecipe(menu, RecipeType.CRAFTING, input, level, player);
        } catch (NoClassDefFoundError | Exception e) {
            return null;
        }
    }

}

// Stand-in for Mekanism's JEI plugin: the JEI ingredient type of chemical stacks.
package mekanism.client.recipe_viewer.jei;

import mekanism.api.chemical.ChemicalStack;

import mezz.jei.api.ingredients.IIngredientType;

public final class MekanismJEI {

    public static final IIngredientType<ChemicalStack> TYPE_CHEMICAL = () -> ChemicalStack.class;

    private MekanismJEI() {
    }
}

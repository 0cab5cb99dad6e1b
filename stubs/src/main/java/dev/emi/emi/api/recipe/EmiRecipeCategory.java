// Stand-in for the EMI API: a recipe category, identified by id, with an icon.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.render.EmiRenderable;
import net.minecraft.resources.ResourceLocation;

public class EmiRecipeCategory {
    private final ResourceLocation id;
    private final EmiRenderable icon;

    public EmiRecipeCategory(ResourceLocation id, EmiRenderable icon) {
        this.id = id;
        this.icon = icon;
    }

    public ResourceLocation getId() {
        return id;
    }

    public EmiRenderable getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "EmiRecipeCategory[" + id + "]";
    }
}

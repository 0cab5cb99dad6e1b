// Stand-in for the Mekanism API: Chemical, a registered kind of gas/slurry/infusion with a tint and a name.
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only a texture and a tint, whereas Mekanism's Chemical also holds attributes.
 */
public class Chemical {

    private final ResourceLocation texture;
    private final int tint;

    public Chemical(ChemicalBuilder builder) {
        this.texture = builder.getTexture();
        this.tint = builder.getTint();
    }

    public int getTint() {
        return tint;
    }

    public ResourceLocation getIcon() {
        return texture;
    }

    public ResourceLocation getRegistryName() {
        return MekanismAPI.CHEMICAL_REGISTRY.getKey(this);
    }

    public boolean isEmptyType() {
        return this == MekanismAPI.EMPTY_CHEMICAL;
    }

    public String getTranslationKey() {
        ResourceLocation id = getRegistryName();
        return id == null ? "chemical.unregistered" : "chemical." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getTextComponent() {
        return Component.translatable(getTranslationKey());
    }

    @Override
    public String toString() {
        return "Chemical[" + getRegistryName() + "]";
    }
}

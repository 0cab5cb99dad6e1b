// Stand-in for the Mekanism API: MekanismAPI, the chemical registry (key, registry and its empty chemical).
package mekanism.api;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalBuilder;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MekanismAPI {

    public static final String MEKANISM_MODID = "mekanism";

    public static final ResourceKey<Registry<Chemical>> CHEMICAL_REGISTRY_NAME =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(MEKANISM_MODID, "chemical"));

    public static final Registry<Chemical> CHEMICAL_REGISTRY = BuiltInRegistries.registry(CHEMICAL_REGISTRY_NAME);

    public static final Chemical EMPTY_CHEMICAL = CHEMICAL_REGISTRY.register(
            ResourceLocation.fromNamespaceAndPath(MEKANISM_MODID, "empty"),
            new Chemical(ChemicalBuilder.builder(ResourceLocation.fromNamespaceAndPath(MEKANISM_MODID, "empty"))));

    private MekanismAPI() {
    }
}

/*
 * Tells whether a resource is a Mekanism chemical stack that carries any tag named in the tag
 * blacklist config; any other resource type gives false.
 */
package net.solvetro.greatstorage.compat.mekanism;

import java.util.List;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Mekanism-specific blacklist helper.
 * Only safe to call when Mekanism is loaded.
 */
public final class MekanismBlacklistHelper {

    private MekanismBlacklistHelper() {}

    public static <T> boolean isChemicalBlacklisted(T resource) {
        if (resource instanceof ChemicalStack chemStack) {
            List<? extends String> tagList = GreatStorageConfig.tagBlacklist.get();
            // The list is read from config on every call. Entries that do not parse as a resource
            // location are skipped, and the first matching tag ends the search.
            for (String tagStr : tagList) {
                ResourceLocation tagId = ResourceLocation.tryParse(tagStr);
                if (tagId != null && chemStack.is(TagKey.create(MekanismAPI.CHEMICAL_REGISTRY_NAME, tagId))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}

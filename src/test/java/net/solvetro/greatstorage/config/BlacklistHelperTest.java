/*
 * Checks that BlacklistHelper refuses item keys and fluid stacks matched by the item, fluid and
 * tag blacklists in GreatStorageConfig, and lets unlisted ones through.
 */
package net.solvetro.greatstorage.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BlacklistHelperTest {
    @AfterEach
    void reset() {
        GreatStorageConfig.itemBlacklist.set(List.of());
        GreatStorageConfig.fluidBlacklist.set(List.of());
        GreatStorageConfig.tagBlacklist.set(List.of());
    }

    @Test
    void refusesConfiguredItemsFluidsAndTagMembers() {
        // Loads the spec only if no earlier test has loaded it, so the values below can be set.
        if (!GreatStorageConfig.SPEC.isLoaded()) GreatStorageConfig.SPEC.load();
        GreatStorageConfig.itemBlacklist.set(List.of("minecraft:ice"));
        GreatStorageConfig.fluidBlacklist.set(List.of("minecraft:lava"));
        // Makes quartz a member of the c:gems item tag, so the tag entry below covers it without
        // naming it in the item list.
        TagKey.create(BuiltInRegistries.ITEM.key(), ResourceLocation.fromNamespaceAndPath("c", "gems")).bind(Items.QUARTZ);
        // The malformed entry "not a tag" sits beside a valid one; the checks below expect it not
        // to stop the valid tag from working.
        GreatStorageConfig.tagBlacklist.set(List.of("c:gems", "not a tag"));

        assertTrue(BlacklistHelper.isBlacklisted(ItemStorageChannel.INSTANCE, ItemStorageKey.of(new ItemStack(Items.ICE))));
        assertTrue(BlacklistHelper.isBlacklisted(ItemStorageChannel.INSTANCE, ItemStorageKey.of(new ItemStack(Items.QUARTZ))));
        // Deepslate is in no list and not in the tag, so it must pass.
        assertFalse(BlacklistHelper.isBlacklisted(ItemStorageChannel.INSTANCE, ItemStorageKey.of(new ItemStack(Items.DEEPSLATE))));
        assertTrue(BlacklistHelper.isBlacklisted(FluidStorageChannel.INSTANCE, new FluidStack(Fluids.LAVA, 1000)));
        assertFalse(BlacklistHelper.isBlacklisted(FluidStorageChannel.INSTANCE, new FluidStack(Fluids.WATER, 1000)));
    }
}

/*
 * Checks TerminalSearch.matches for four query forms, each against a matching item and against
 * plain quartz. "@" searches by mod name, "#" by tag, "$" by tooltip text, and no prefix by item
 * name. The gizmo item, its mod "Gadget Works" and its tag c:tools/gizmos are set up so that each
 * form has exactly one hit. The lowercase queries are expected to match mixed-case text.
 */
package net.solvetro.greatstorage.world.inventory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;

class TerminalSearchTest {
    /**
     * Registered in a static initializer, so gadgets:gizmo exists as soon as the class loads,
     * before any test method runs.
     */
    static final Item GADGET = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("gadgets", "gizmo"),
            new Item(new Item.Properties()) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
                    lines.add(Component.literal("Hums Quietly"));
                }
            });

    @Test
    void searchesByModTagTooltipAndName() {
        ModList.get().addMod("gadgets", "Gadget Works");
        TagKey.create(BuiltInRegistries.ITEM.key(), ResourceLocation.fromNamespaceAndPath("c", "tools/gizmos")).bind(GADGET);
        ItemStack gizmo = new ItemStack(GADGET);
        ItemStack quartz = new ItemStack(Items.QUARTZ);

        assertTrue(TerminalSearch.matches(gizmo, "@works"));
        assertFalse(TerminalSearch.matches(quartz, "@works"));
        assertTrue(TerminalSearch.matches(gizmo, "#gizmos"));
        assertFalse(TerminalSearch.matches(quartz, "#gizmos"));
        assertTrue(TerminalSearch.matches(gizmo, "$quietly"));
        assertFalse(TerminalSearch.matches(quartz, "$quietly"));
        assertTrue(TerminalSearch.matches(quartz, "quartz"));
        assertFalse(TerminalSearch.matches(gizmo, "quartz"));
    }
}

/*
 * Registers four wireless terminal items with the Curios item capability, and finds the universal
 * terminal in a player's Curios inventory. Each registration builds a fresh ICurio around the
 * given stack that can be equipped only in the slot whose identifier is "wireless_terminal". The
 * four registrations differ only in the item. The lookup searches for the universal terminal alone
 * and returns EMPTY when Curios gives no inventory or no match.
 */
package net.solvetro.greatstorage.compat.curios;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;

/**
 * 註冊終端物品為 Curios 飾品。
 */
public class CuriosCompat {

    /** 註冊四種無線終端為 Curios curio；在 RegisterCapabilitiesEvent 時呼叫。 */
    public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        // 將每種終端物品註冊為 Curios curio，只可放入 wireless_terminal 槽位。
        event.registerItem(
            CuriosCapability.ITEM,
            (stack, ctx) -> new ICurio() {
                // Returns the same stack object that the capability was built for.
                @Override
                public ItemStack getStack() {
                    return stack;
                }

                @Override
                public boolean canEquip(SlotContext slotContext) {
                    // The match is exact and case-sensitive, so any other slot identifier refuses
                    // the item.
                    return slotContext.identifier().equals("wireless_terminal");
                }
            },
            GreatStorageModItems.WIRELESS_TERMINAL.get()
        );
        // Same provider as above, for the crafting terminal.
        event.registerItem(
            CuriosCapability.ITEM,
            (stack, ctx) -> new ICurio() {
                @Override
                public ItemStack getStack() {
                    return stack;
                }

                @Override
                public boolean canEquip(SlotContext slotContext) {
                    return slotContext.identifier().equals("wireless_terminal");
                }
            },
            GreatStorageModItems.WIRELESS_CRAFTING_TERMINAL.get()
        );
        // Same provider, for the fluid terminal.
        event.registerItem(
            CuriosCapability.ITEM,
            (stack, ctx) -> new ICurio() {
                @Override
                public ItemStack getStack() {
                    return stack;
                }

                @Override
                public boolean canEquip(SlotContext slotContext) {
                    return slotContext.identifier().equals("wireless_terminal");
                }
            },
            GreatStorageModItems.WIRELESS_FLUID_TERMINAL.get()
        );
        // Same provider, for the universal terminal, which findUniversalWirelessTerminal and the
        // other Curios helpers look up.
        event.registerItem(
            CuriosCapability.ITEM,
            (stack, ctx) -> new ICurio() {
                @Override
                public ItemStack getStack() {
                    return stack;
                }

                @Override
                public boolean canEquip(SlotContext slotContext) {
                    return slotContext.identifier().equals("wireless_terminal");
                }
            },
            GreatStorageModItems.UNIVERSAL_WIRELESS_TERMINAL.get()
        );
    }

    /** 透過 CuriosApi 尋找通用無線終端，回傳其物品堆疊（若無則 EMPTY）。 */
    public static ItemStack findUniversalWirelessTerminal(Player player) {
        // A one-element array, because the lambda below cannot assign to a local variable. It
        // starts as EMPTY so that both "no Curios inventory" and "no match" fall through to EMPTY.
        ItemStack[] found = new ItemStack[]{ItemStack.EMPTY};
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
            handler.findFirstCurio(GreatStorageModItems.UNIVERSAL_WIRELESS_TERMINAL.get())
                .ifPresent(r -> found[0] = r.stack())
        );
        // Returns the matched stack itself, or EMPTY.
        return found[0];
    }
}

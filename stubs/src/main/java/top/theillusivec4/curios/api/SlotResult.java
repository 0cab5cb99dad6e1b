// Stand-in for the Curios API: SlotResult, a worn stack together with the slot it is worn in.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {
}

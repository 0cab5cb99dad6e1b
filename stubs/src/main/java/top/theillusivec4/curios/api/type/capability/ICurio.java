// Stand-in for the Curios API: ICurio, the per-stack curio behaviour an item exposes.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurio {

    ItemStack getStack();

    default boolean canEquip(SlotContext slotContext) {
        return true;
    }
}

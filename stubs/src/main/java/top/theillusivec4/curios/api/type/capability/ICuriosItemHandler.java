// Stand-in for the Curios API: ICuriosItemHandler, the curio slots an entity wears.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.SlotResult;

public interface ICuriosItemHandler {

    IItemHandlerModifiable getEquippedCurios();

    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);

    default Optional<SlotResult> findFirstCurio(Item item) {
        return findFirstCurio(stack -> stack.is(item));
    }
}

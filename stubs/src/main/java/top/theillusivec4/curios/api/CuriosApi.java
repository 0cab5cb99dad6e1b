// Stand-in for the Curios API: CuriosApi, with a static table of the curio slots each entity wears.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, Inventory> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    /**
     * Any entity never passed to setCurio gets an empty Optional here, because inventories live
     * only in this static table; the real Curios API reads the entity's curios capability instead.
     */
    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.ofNullable(INVENTORIES.get(entity));
    }

    // Host side: puts a stack into the entity's curio slot (identifier, index), creating the slot if needed.
    public static synchronized void setCurio(LivingEntity entity, String identifier, int index, ItemStack stack) {
        INVENTORIES.computeIfAbsent(entity, Inventory::new).set(identifier, index, stack);
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity entity;
        private final List<SlotContext> slots = new ArrayList<>();
        private ItemStackHandler stacks = new ItemStackHandler(0);

        Inventory(LivingEntity entity) {
            this.entity = entity;
        }

        void set(String identifier, int index, ItemStack stack) {
            for (int i = 0; i < slots.size(); i++) {
                SlotContext ctx = slots.get(i);
                if (ctx.identifier().equals(identifier) && ctx.index() == index) {
                    stacks.setStackInSlot(i, stack);
                    return;
                }
            }
            ItemStackHandler grown = new ItemStackHandler(slots.size() + 1);
            for (int i = 0; i < slots.size(); i++) {
                grown.setStackInSlot(i, stacks.getStackInSlot(i));
            }
            grown.setStackInSlot(slots.size(), stack);
            slots.add(new SlotContext(identifier, entity, index));
            stacks = grown;
        }

        @Override
        public IItemHandlerModifiable getEquippedCurios() {
            return stacks;
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            for (int i = 0; i < slots.size(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.isEmpty() && filter.test(stack)) {
                    return Optional.of(new SlotResult(slots.get(i), stack));
                }
            }
            return Optional.empty();
        }
    }
}

// Stand-in for the EMI API: a snapshot of the stacks a player carries.
package dev.emi.emi.api.recipe;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import dev.emi.emi.api.stack.EmiStack;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class EmiPlayerInventory {
    private final List<EmiStack> stacks = new ArrayList<>();

    public EmiPlayerInventory(@Nullable Player player) {
        if (player == null) {
            return;
        }
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                stacks.add(EmiStack.of(stack));
            }
        }
    }
}

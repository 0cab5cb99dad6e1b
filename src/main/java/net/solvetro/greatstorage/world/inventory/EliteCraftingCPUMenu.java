/*
 * Elite variant of the crafting CPU menu that only supplies its own registered menu type to the
 * shared CraftingCPUMenu constructors. One constructor is built from a client packet buffer and
 * the other from a server-side CPU block entity.
 */
package net.solvetro.greatstorage.world.inventory;

import net.solvetro.greatstorage.block.entity.CraftingCPUBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class EliteCraftingCPUMenu extends CraftingCPUMenu {

    public EliteCraftingCPUMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(GreatStorageModMenus.ELITE_CRAFTING_CPU.get(), containerId, playerInv, buf);
    }

    public EliteCraftingCPUMenu(int containerId, Inventory playerInv, CraftingCPUBlockEntity cpu) {
        super(GreatStorageModMenus.ELITE_CRAFTING_CPU.get(), containerId, playerInv, cpu);
    }
}

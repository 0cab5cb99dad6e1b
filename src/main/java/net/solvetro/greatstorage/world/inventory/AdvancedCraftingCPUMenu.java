/*
 * Variant of CraftingCPUMenu bound to the advanced crafting CPU menu type; both constructors
 * differ from the parent only by supplying that type.
 */
package net.solvetro.greatstorage.world.inventory;

import net.solvetro.greatstorage.block.entity.CraftingCPUBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class AdvancedCraftingCPUMenu extends CraftingCPUMenu {

    /**
     * The client builds from the open-menu buffer, the server from the CPU block entity.
     */
    public AdvancedCraftingCPUMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(GreatStorageModMenus.ADVANCED_CRAFTING_CPU.get(), containerId, playerInv, buf);
    }

    public AdvancedCraftingCPUMenu(int containerId, Inventory playerInv, CraftingCPUBlockEntity cpu) {
        super(GreatStorageModMenus.ADVANCED_CRAFTING_CPU.get(), containerId, playerInv, cpu);
    }
}

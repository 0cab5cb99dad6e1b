/*
 * Enhanced variant of the advanced provider part menu that passes its registered menu type and a
 * fixed 6 to AdvancedProviderPartMenu. Its client constructor never reads the buffer and passes a
 * null cable and face, while the server constructor forwards the real ones.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class EnhancedProviderPartMenu extends AdvancedProviderPartMenu {

    public EnhancedProviderPartMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(GreatStorageModMenus.ENHANCED_PROVIDER_PART.get(), containerId, playerInv, null, null, 6);
    }

    public EnhancedProviderPartMenu(int containerId, Inventory playerInv, @Nullable CableBlockEntity cable, @Nullable Direction face) {
        super(GreatStorageModMenus.ENHANCED_PROVIDER_PART.get(), containerId, playerInv, cable, face, 6);
    }
}

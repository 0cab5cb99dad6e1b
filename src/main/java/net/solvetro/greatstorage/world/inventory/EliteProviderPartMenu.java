/*
 * Elite variant of the advanced provider part menu that passes its registered menu type and a
 * fixed 9 to AdvancedProviderPartMenu. Its client constructor never reads the buffer and passes a
 * null cable and face, while the server constructor forwards the real ones.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class EliteProviderPartMenu extends AdvancedProviderPartMenu {

    public EliteProviderPartMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(GreatStorageModMenus.ELITE_PROVIDER_PART.get(), containerId, playerInv, null, null, 9);
    }

    public EliteProviderPartMenu(int containerId, Inventory playerInv, @Nullable CableBlockEntity cable, @Nullable Direction face) {
        super(GreatStorageModMenus.ELITE_PROVIDER_PART.get(), containerId, playerInv, cable, face, 9);
    }
}

/*
 * Elite variant of the pattern provider menu that passes its registered menu type and a fixed 27
 * to PatternProviderMenu. Its client constructor never reads the buffer and passes a null block
 * entity, so client-side data comes only through the superclass.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.PatternProviderBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class ElitePatternProviderMenu extends PatternProviderMenu {

    public ElitePatternProviderMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(GreatStorageModMenus.ELITE_PATTERN_PROVIDER.get(), containerId, playerInv, null, 27);
    }

    public ElitePatternProviderMenu(int containerId, Inventory playerInv, @Nullable PatternProviderBlockEntity be) {
        super(GreatStorageModMenus.ELITE_PATTERN_PROVIDER.get(), containerId, playerInv, be, 27);
    }
}

/*
 * Variant of PatternProviderMenu bound to the advanced pattern provider menu type; both
 * constructors pass 18 as the last argument, so client and server build with the same value.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.PatternProviderBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class AdvancedPatternProviderMenu extends PatternProviderMenu {

    public AdvancedPatternProviderMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The client ignores the buffer and passes no block entity.
        super(GreatStorageModMenus.ADVANCED_PATTERN_PROVIDER.get(), containerId, playerInv, null, 18);
    }

    public AdvancedPatternProviderMenu(int containerId, Inventory playerInv, @Nullable PatternProviderBlockEntity be) {
        super(GreatStorageModMenus.ADVANCED_PATTERN_PROVIDER.get(), containerId, playerInv, be, 18);
    }
}

/*
 * Opens the wireless chemical terminal menu for a server player. It first reads the chemical sort
 * mode and direction saved in the custom data of the wireless terminal item found on the player.
 * The network id, transmitter position, range and sort settings are then written into the menu's
 * opening buffer in this order, which the reader must match.
 */
package net.solvetro.greatstorage.compat.mekanism;

import java.util.UUID;

import net.solvetro.greatstorage.compat.mekanism.client.WirelessChemicalTerminalMenu;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Helper class to open the Wireless Chemical Terminal.
 */
public class WirelessChemicalTerminalHelper {

    /**
     * Open the wireless chemical terminal for a player.
     */
    public static void open(ServerPlayer player, UUID networkId, BlockPos txPos, int range) {
        // Get saved sort mode from wireless terminal item
        ItemStack stack = UniversalWirelessTerminalItem.findWirelessTerminal(player);
        // The defaults, NAME ascending, stay when no terminal is found, it has no custom data, or
        // a key is absent; a stored mode string is passed on as is, without checking that it names
        // a valid mode.
        String sortModeName = "NAME";
        boolean sortAsc = true;
        if (!stack.isEmpty()) {
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData != null) {
                CompoundTag tag = customData.copyTag();
                if (tag.contains("ChemicalSortMode")) {
                    sortModeName = tag.getString("ChemicalSortMode");
                }
                if (tag.contains("ChemicalSortAscending")) {
                    sortAsc = tag.getBoolean("ChemicalSortAscending");
                }
            }
        }

        // The lambda can only capture effectively final locals, so the possibly reassigned values
        // are copied here.
        final String finalMode = sortModeName;
        final boolean finalAsc = sortAsc;

        player.openMenu(
            WirelessChemicalTerminalMenu.createProvider(networkId, txPos, range),
            (RegistryFriendlyByteBuf buf) -> {
                buf.writeUUID(networkId);
                buf.writeBlockPos(txPos);
                buf.writeVarInt(range);
                buf.writeUtf(finalMode);
                buf.writeBoolean(finalAsc);
            }
        );
    }
}

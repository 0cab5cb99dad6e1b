/*
 * Clears the nine-slot crafting grid of the player's open Crafting Terminal. For each occupied
 * slot, the server empties the slot and offers the whole stack to the network's storage when the
 * network exists and is active. Whatever storage does not accept goes into the player's inventory,
 * and afterwards the server pushes the new menu state to the player.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Client requests to clear the crafting grid.
 * Server returns items to player inventory or network.
 */
public record CraftingClearPacket() implements CustomPacketPayload {

    public static final Type<CraftingClearPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "crafting_clear"));

    /**
     * The body is empty; decoding yields the one shared instance given to the unit codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingClearPacket> STREAM_CODEC =
            StreamCodec.unit(new CraftingClearPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CraftingClearPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player entity = ctx.player();
            if (!(entity instanceof ServerPlayer player)) return;

            AbstractContainerMenu container = player.containerMenu;
            if (!(container instanceof CraftingTerminalMenu menu)) return;

            // May be null; then every stack goes straight to the player's inventory.
            INetwork network = menu.getNetwork();

            for (int i = 0; i < 9; i++) {
                ItemStack current = menu.getCraftSlot(i);
                if (!current.isEmpty()) {
                    menu.setCraftSlot(i, ItemStack.EMPTY);

                    // Try to return to network first
                    if (network != null && network.isActive()) {
                        ItemStorageKey key = ItemStorageKey.of(current);
                        long inserted = network.getStorage().insert(
                                ItemStorageChannel.INSTANCE, key, current.getCount(), Action.EXECUTE);
                        // insert returns how many items the storage took, so shrinking by that
                        // amount leaves the remainder. Example: 10 sticks with 6 accepted leaves 4
                        // for the inventory.
                        current.shrink((int) inserted);
                    }

                    // If still have items, add to player inventory
                    if (!current.isEmpty()) {
                        player.getInventory().placeItemBackInInventory(current);
                    }
                }
            }

            // Sent once after all nine slots are processed, so the client sees the emptied grid.
            menu.sendUpdateToPlayer(player);
        });
    }
}

/*
 * Refills the player's Crafting Terminal grid from a recipe layout sent by the client. handle
 * first moves every occupied grid slot into the player's inventory. It then places exactly one
 * matching item in each non-empty layout cell, taken from the first matching inventory slot or
 * else extracted from the network's storage, and finally syncs the menu to the player. Cells for
 * which neither source has the item are left empty.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Client requests to fill crafting grid from a recipe layout.
 * Contains the full 3x3 grid of item stacks matching the recipe.
 * Server first collects existing items to inventory, then fills from inventory/network.
 */
public record CraftingFillPacket(List<ItemStack> slots) implements CustomPacketPayload {

    public static final Type<CraftingFillPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "crafting_fill"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingFillPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CraftingFillPacket decode(RegistryFriendlyByteBuf buf) {
                    // Always reads nine cells with the optional stack codec, which allows empty
                    // stacks for blank cells.
                    List<ItemStack> list = new ArrayList<>(9);
                    for (int i = 0; i < 9; i++) {
                        list.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                    }
                    return new CraftingFillPacket(list);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, CraftingFillPacket packet) {
                    for (int i = 0; i < 9; i++) {
                        // Lists shorter than nine are padded with empty stacks, and entries past
                        // the ninth are not sent, so the wire always holds nine cells.
                        ItemStack stack = i < packet.slots().size() ? packet.slots().get(i) : ItemStack.EMPTY;
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CraftingFillPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player entity = ctx.player();
            if (!(entity instanceof ServerPlayer player)) return;

            AbstractContainerMenu container = player.containerMenu;
            if (!(container instanceof CraftingTerminalMenu menu)) return;

            // First, clear the current grid — return items to player inventory
            for (int i = 0; i < 9; i++) {
                ItemStack current = menu.getCraftSlot(i);
                if (!current.isEmpty()) {
                    // Unlike the clear request, this step never sends grid items back to the
                    // network.
                    player.getInventory().placeItemBackInInventory(current.copy());
                    menu.setCraftSlot(i, ItemStack.EMPTY);
                }
            }

            INetwork network = menu.getNetwork();

            // Fill grid from recipe slots
            for (int i = 0; i < 9; i++) {
                // Only the layout stack's item and components matter; each cell takes one item
                // regardless of the count in the layout stack.
                ItemStack needed = i < packet.slots().size() ? packet.slots().get(i) : ItemStack.EMPTY;
                if (needed.isEmpty()) continue;

                // Try player inventory first
                int invSlot = findInventorySlot(player, needed);
                if (invSlot >= 0) {
                    // split(1) removes one item from that inventory stack and returns it as the
                    // cell's contents.
                    menu.setCraftSlot(i, player.getInventory().getItem(invSlot).split(1));
                } else if (network != null && network.isActive()) {
                    // Try network
                    ItemStorageKey key = ItemStorageKey.of(needed);
                    // Example: a layout with planks in four cells, two planks in the inventory and
                    // more in the network fills the first two cells from the inventory and the
                    // last two by extraction.
                    long extracted = network.getStorage().extract(
                            ItemStorageChannel.INSTANCE, key, 1, Action.EXECUTE);
                    if (extracted > 0) {
                        // The placed stack is a one-item copy of the layout stack, so its
                        // components come from the request, not from storage.
                        menu.setCraftSlot(i, needed.copyWithCount(1));
                    }
                }
            }

            menu.sendUpdateToPlayer(player);
        });
    }

    /**
     * Scans every inventory slot in order and returns the index of the first non-empty stack with
     * the same item and components, ignoring count, or -1 if none matches.
     */
    private static int findInventorySlot(ServerPlayer player, ItemStack needed) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack slot = inv.getItem(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, needed)) {
                return i;
            }
        }
        return -1;
    }
}

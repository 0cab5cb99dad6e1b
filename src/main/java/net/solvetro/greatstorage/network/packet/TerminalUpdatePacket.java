/*
 * Sends the contents of a storage network to a client terminal screen, along with the set of items
 * that can be crafted. Each item goes over the wire as a one-count stack, with its real amount
 * written as a separate var-long. On receipt, the lists are handed to whatever terminal menu the
 * client has open.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.ITerminalMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TerminalUpdatePacket(List<StorageStack<ItemStorageKey>> items, Set<ItemStorageKey> craftableKeys) implements CustomPacketPayload {

    /**
     * Builds a packet with no craftable items, for callers that only send stock.
     */
    public TerminalUpdatePacket(List<StorageStack<ItemStorageKey>> items) {
        this(items, Set.of());
    }

    public static final Type<TerminalUpdatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("great_storage", "terminal_update"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalUpdatePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public TerminalUpdatePacket decode(RegistryFriendlyByteBuf buf) {
            // The leading var-int is the entry count that encode wrote before the items.
            int size = buf.readVarInt();
            List<StorageStack<ItemStorageKey>> items = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                ItemStack stack = ItemStack.STREAM_CODEC.decode(buf);
                // The count is read even for an empty stack, so the buffer stays in step with the
                // next entry.
                long count = buf.readVarLong();
                // Entries that decode to an empty stack are dropped, so the list can end up
                // shorter than the sent size.
                if (!stack.isEmpty()) {
                    items.add(new StorageStack<>(ItemStorageKey.of(stack), count));
                }
            }
            int craftableSize = buf.readVarInt();
            // Duplicate keys collapse in the set, so a key sent twice is kept once.
            Set<ItemStorageKey> craftableKeys = new HashSet<>(craftableSize);
            for (int i = 0; i < craftableSize; i++) {
                ItemStack stack = ItemStack.STREAM_CODEC.decode(buf);
                if (!stack.isEmpty()) {
                    craftableKeys.add(ItemStorageKey.of(stack));
                }
            }
            return new TerminalUpdatePacket(items, craftableKeys);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, TerminalUpdatePacket packet) {
            buf.writeVarInt(packet.items.size());
            for (StorageStack<ItemStorageKey> entry : packet.items) {
                // Only the item identity goes in the stack, as one count. Amounts can exceed what
                // a stack holds, so the real amount follows as a var-long.
                ItemStack.STREAM_CODEC.encode(buf, entry.resource().toStack(1));
                buf.writeVarLong(entry.count());
            }
            buf.writeVarInt(packet.craftableKeys.size());
            for (ItemStorageKey key : packet.craftableKeys) {
                ItemStack.STREAM_CODEC.encode(buf, key.toStack(1));
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TerminalUpdatePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // If the client has since closed the terminal or opened a menu that is not an
            // ITerminalMenu, the update is discarded.
            if (ctx.player().containerMenu instanceof ITerminalMenu menu) {
                menu.setNetworkItems(packet.items);
                menu.setCraftableKeys(packet.craftableKeys);
            }
        });
    }
}

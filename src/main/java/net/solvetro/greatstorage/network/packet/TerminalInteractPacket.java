/*
 * Applies a click in an item terminal to network storage on the server. INSERT moves the cursor
 * stack, or one item, into storage. EXTRACT pulls the clicked item onto the cursor or, with shift,
 * straight into the player's inventory. From targetStack the server uses only the item key and the
 * item's max stack size; the amounts moved come from what storage reports. Handling requires an
 * open ITerminalMenu whose network is active and grants the player write permission. Apart from
 * the early returns, every path ends with sendUpdateToPlayer.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkStorageComponent;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.ITerminalMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TerminalInteractPacket(
        TerminalInteractPacket.InteractAction action,
        ItemStack targetStack,
        int button,
        boolean shift
) implements CustomPacketPayload {

    /**
     * Written with writeEnum and read with readEnum, so both sides depend on this constant order.
     */
    public enum InteractAction {
        INSERT,
        EXTRACT
    }

    public static final Type<TerminalInteractPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "terminal_interact"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalInteractPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public TerminalInteractPacket decode(RegistryFriendlyByteBuf buf) {
                    InteractAction action = buf.readEnum(InteractAction.class);
                    ItemStack stack = ItemStack.STREAM_CODEC.decode(buf);
                    // The button travels as one byte. 0 means left click, and any other value is
                    // treated as a single-item click below.
                    int button = buf.readByte();
                    boolean shift = buf.readBoolean();
                    return new TerminalInteractPacket(action, stack, button, shift);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, TerminalInteractPacket packet) {
                    buf.writeEnum(packet.action);
                    ItemStack.STREAM_CODEC.encode(buf, packet.targetStack);
                    buf.writeByte(packet.button);
                    buf.writeBoolean(packet.shift);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TerminalInteractPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            AbstractContainerMenu openMenu = player.containerMenu;
            if (!(openMenu instanceof ITerminalMenu terminalMenu)) return;

            INetwork network = terminalMenu.getNetwork();
            if (network == null || !network.isActive()) return;
            if (!network.getPermissions(player).write()) return;

            INetworkStorageComponent storage = network.getStorage();
            // A left click moves a whole stack; any other button moves one item.
            boolean leftClick = packet.button == 0;

            if (packet.action == InteractAction.INSERT) {
                ItemStack carried = player.containerMenu.getCarried();
                if (carried.isEmpty()) return;

                ItemStorageKey key = ItemStorageKey.of(carried);
                // For example, holding 37 items, a left click offers all 37 and any other button
                // offers 1.
                int toInsert = leftClick
                        ? carried.getCount()
                        : 1;
                // Storage returns how many it accepted, and only that many leave the cursor: if 37
                // are offered and 20 accepted, 17 stay carried.
                long inserted = storage.insert(ItemStorageChannel.INSTANCE, key, toInsert, Action.EXECUTE);

                if (inserted > 0) {
                    carried.shrink((int) inserted);
                    // Sets the shrunken stack back on the menu so the cursor change takes effect.
                    player.containerMenu.setCarried(carried);
                }
            } else if (packet.action == InteractAction.EXTRACT) {
                if (packet.targetStack.isEmpty()) return;

                ItemStorageKey key = ItemStorageKey.of(packet.targetStack);
                // A left click asks for a full stack of the item's own max size, for example 64
                // for most items; otherwise 1.
                int toExtract = leftClick
                        ? packet.targetStack.getMaxStackSize()
                        : 1;

                if (packet.shift) {
                    // Shift-click: extract directly into player inventory
                    long extracted = storage.extract(ItemStorageChannel.INSTANCE, key, toExtract, Action.EXECUTE);
                    if (extracted > 0) {
                        // Inventory.add shrinks toAdd by the amount it places, so whatever count
                        // remains afterwards is the overflow.
                        ItemStack toAdd = key.toStack((int) extracted);
                        player.getInventory().add(toAdd);
                        if (!toAdd.isEmpty()) {
                            // Insert back into network whatever did not fit into the inventory
                            storage.insert(ItemStorageChannel.INSTANCE, ItemStorageKey.of(toAdd), toAdd.getCount(), Action.EXECUTE);
                        }
                    }
                } else {
                    // Normal click: place onto cursor
                    ItemStack carried = player.containerMenu.getCarried();
                    if (!carried.isEmpty()) {
                        // A different item on the cursor cannot be merged, so nothing is
                        // extracted.
                        if (!ItemStack.isSameItemSameComponents(carried, packet.targetStack)) return;
                        // Caps the request to the cursor's free room. Carrying 40 of a 64-stack
                        // item with a left click gives min(64, 24) = 24, leaving a full 64.
                        toExtract = Math.min(toExtract, carried.getMaxStackSize() - carried.getCount());
                        if (toExtract <= 0) return;
                    }

                    long extracted = storage.extract(ItemStorageChannel.INSTANCE, key, toExtract, Action.EXECUTE);
                    if (extracted > 0) {
                        if (carried.isEmpty()) {
                            // An empty cursor receives a new stack of exactly the extracted
                            // amount.
                            player.containerMenu.setCarried(key.toStack((int) extracted));
                        } else {
                            carried.grow((int) extracted);
                            player.containerMenu.setCarried(carried);
                        }
                    }
                }
            }

            // Reached by every insert and extract that did not return early, even when storage
            // moved nothing, so the client's item list is refreshed.
            terminalMenu.sendUpdateToPlayer(player);
        });
    }
}

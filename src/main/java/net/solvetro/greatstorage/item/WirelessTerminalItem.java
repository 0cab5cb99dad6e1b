/*
 * Provides a handheld item terminal that is bound to a storage network by sneak-clicking a
 * controller and opened remotely by using it in the air. useOn writes the network UUID into the
 * stack's custom data as two longs under TAG_MOST and TAG_LEAST. getBoundNetworkId turns those
 * longs back into a UUID for tryOpen and the tooltip; the fluid terminal also calls it. tryOpen
 * runs on the server and rejects, in order, an unbound stack, no transmitter found, an inactive
 * network and a player without read permission. When all checks pass, it opens a five-row menu
 * tied to the transmitter's position and range.
 */
package net.solvetro.greatstorage.item;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.block.ControllerBlock;
import net.solvetro.greatstorage.block.CreativeControllerBlock;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.solvetro.greatstorage.world.inventory.WirelessTerminalMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class WirelessTerminalItem extends Item {
    /**
     * The two halves of the bound network UUID are stored under these keys in the stack's custom
     * data.
     */
    private static final String TAG_MOST = "BoundNetMost";
    private static final String TAG_LEAST = "BoundNetLeast";

    public WirelessTerminalItem(Properties properties) {
        // One item per stack, so the custom-data binding is never shared by several terminals.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // A null player or a click without sneaking returns PASS, so the click is left to other
        // handlers.
        if (player == null || !player.isShiftKeyDown()) return InteractionResult.PASS;
        Block block = level.getBlockState(context.getClickedPos()).getBlock();
        // Only the two controller block kinds can bind the terminal.
        if (!(block instanceof ControllerBlock) && !(block instanceof CreativeControllerBlock)) return InteractionResult.PASS;
        // Only the server writes the binding and sends messages. The client returns success from
        // the final line without touching the stack.
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(context.getClickedPos());
            // If the block entity is not a network node, nothing is stored, yet the click still
            // counts as success.
            if (be instanceof INetworkNode node) {
                INetwork net = node.getNetwork();
                if (net != null) {
                    ItemStack stack = context.getItemInHand();
                    UUID id = net.getId();
                    // CustomData.update replaces the stack's custom-data component with an edited
                    // tag. Any earlier binding is overwritten.
                    CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                        tag.putLong(TAG_MOST, id.getMostSignificantBits());
                        tag.putLong(TAG_LEAST, id.getLeastSignificantBits());
                    });
                    player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.bound"), true);
                } else {
                    player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.no_network"), true);
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // tryOpen runs only for a server player. A false result turns the use into fail, while the
        // client side reports success.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            boolean opened = tryOpen(sp, stack);
            if (!opened) return InteractionResultHolder.fail(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    public static boolean tryOpen(ServerPlayer player, ItemStack stack) {
        UUID boundId = getBoundNetworkId(stack);
        if (boundId == null) {
            player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.not_bound"), true);
            return false;
        }
        // Finds a transmitter for the bound id relative to the player's block position. An empty
        // Optional becomes the no-signal message.
        Optional<Map.Entry<BlockPos, WirelessRegistry.WirelessTxEntry>> nearest = WirelessRegistry.findNearestOnNetwork(player.level(), player.blockPosition(), boundId);
        if (nearest.isEmpty()) {
            player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.no_signal"), true);
            return false;
        }
        BlockPos txPos = nearest.get().getKey();
        WirelessRegistry.WirelessTxEntry txEntry = nearest.get().getValue();
        // The network is fetched by the transmitter entry's id. A null or inactive network is also
        // reported as no signal.
        Network network = NetworkManager.get().getNetwork(txEntry.networkId());
        if (network == null || !network.isActive()) {
            player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.no_signal"), true);
            return false;
        }
        // Read permission alone decides whether the menu may open.
        SecurityPermissions perms = network.getPermissions(player);
        if (!perms.read()) {
            player.displayClientMessage(Component.translatable("gui.great_storage.security.no_access"), true);
            return false;
        }
        // The row count is fixed at five. It goes both to the provider and into the open data.
        int rows = 5;
        // Open data order is rows, network UUID, transmitter position, range. This differs from
        // the fluid terminal by the leading row count, so each client-side reader must follow its
        // own item's order.
        player.openMenu(WirelessTerminalMenu.createProvider(txEntry.networkId(), txPos, txEntry.range(), rows), buf -> {
            buf.writeVarInt(rows);
            buf.writeUUID(txEntry.networkId());
            buf.writeBlockPos(txPos);
            buf.writeVarInt(txEntry.range());
        });
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        UUID id = getBoundNetworkId(stack);
        if (id != null) {
            // UUID.toString always returns 36 characters, so the first eight are the leading hex
            // group, for example 123e4567-... shows as 123e4567….
            tooltip.add(Component.translatable("item.great_storage.wireless_terminal.bound_to", id.toString().substring(0, 8) + "…")
                .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("item.great_storage.wireless_terminal.tooltip_unbound")
                .withStyle(ChatFormatting.GRAY));
        }
    }

    @Nullable
    public static UUID getBoundNetworkId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack with no custom data, or without the TAG_MOST entry, counts as unbound and yields
        // null.
        if (data == null || !data.contains(TAG_MOST)) return null;
        // copyTag reads from a copy, so the stack's stored component is left unchanged.
        CompoundTag tag = data.copyTag();
        // Rebuilds the UUID from the two halves useOn stored, the inverse of
        // getMostSignificantBits and getLeastSignificantBits.
        return new UUID(tag.getLong(TAG_MOST), tag.getLong(TAG_LEAST));
    }
}

/*
 * Stores a transmitter's block position on the card and later writes it into a receiver, all
 * through useOn. Sneaking clears the stored coordinates, clicking a transmitter overwrites them,
 * and clicking a receiver passes the stored position to setLinkedTx. Stack edits and player
 * messages happen only on the server. The position is kept as three ints with no dimension, so it
 * is looked up in the level of the receiver being clicked. getBoundTxPos is the one reader, shared
 * by useOn and the tooltip.
 */
package net.solvetro.greatstorage.item;

import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.entity.NetworkReceiverBlockEntity;
import net.solvetro.greatstorage.block.entity.NetworkTransmitterBlockEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Linking Card: wireless binding tool.
 * Right-click a TX to store its position, then right-click an RX to link.
 */
public class LinkingCardItem extends Item {

    private static final String TAG_TX_X = "TxX";
    private static final String TAG_TX_Y = "TxY";
    private static final String TAG_TX_Z = "TxZ";

    public LinkingCardItem(Properties properties) {
        // Stack size is forced to one whatever properties are passed in.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var level = context.getLevel();
        var player = context.getPlayer();
        var stack = context.getItemInHand();
        var pos = context.getClickedPos();

        // Without a player there is no sneak state or message target, so the card does nothing.
        if (player == null) return InteractionResult.PASS;

        // Shift-right-click on a block: clear the card
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide) {
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                    tag.remove(TAG_TX_X);
                    tag.remove(TAG_TX_Y);
                    tag.remove(TAG_TX_Z);
                });
                player.displayClientMessage(
                        Component.translatable("item.great_storage.linking_card.cleared"),
                        true);
            }
            // sidedSuccess reports SUCCESS on the client and CONSUME on the server, so the client
            // plays the hand swing while the server makes the change.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        var be = level.getBlockEntity(pos);

        // Case 1: Clicked a TX — store its position
        if (be instanceof NetworkTransmitterBlockEntity) {
            if (!level.isClientSide) {
                // Any previously stored transmitter position is replaced.
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                    tag.putInt(TAG_TX_X, pos.getX());
                    tag.putInt(TAG_TX_Y, pos.getY());
                    tag.putInt(TAG_TX_Z, pos.getZ());
                });
                player.displayClientMessage(
                        Component.translatable("item.great_storage.linking_card.bound_tx",
                        pos.getX(), pos.getY(), pos.getZ()),
                        true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Case 2: Clicked an RX — link to stored TX
        if (be instanceof NetworkReceiverBlockEntity rx) {
            var txPos = getBoundTxPos(stack);
            if (txPos == null) {
                if (!level.isClientSide) {
                    player.displayClientMessage(
                            Component.translatable("item.great_storage.linking_card.not_bound"),
                            true);
                }
                // FAIL is returned on both sides, while the message is sent only from the server.
                return InteractionResult.FAIL;
            }

            if (!level.isClientSide) {
                boolean txHasNetwork = false;
                var txBe = level.getBlockEntity(txPos);
                if (txBe instanceof INetworkNode txNode) {
                    txHasNetwork = txNode.getNetwork() != null;
                }
                // The link is written even when the transmitter has no network or no network node
                // is found at that position; the player only gets a warning in that case.
                rx.setLinkedTx(txPos);
                if (!txHasNetwork) {
                    player.displayClientMessage(
                            Component.literal("§c[GreatStorage] TX has no network! Connect it to the Controller via cable first."),
                            true);
                } else {
                    player.displayClientMessage(
                            Component.translatable("item.great_storage.linking_card.linked",
                            txPos.getX(), txPos.getY(), txPos.getZ()),
                            true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Any other block is left to its own interaction handling.
        return InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        var txPos = getBoundTxPos(stack);
        if (txPos != null) {
            tooltip.add(Component.translatable("item.great_storage.linking_card.stored",
                    txPos.getX(), txPos.getY(), txPos.getZ())
                    .withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("item.great_storage.linking_card.tip_clear")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("item.great_storage.linking_card.tip_empty")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Nullable
    public static BlockPos getBoundTxPos(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        // The presence of the X key alone marks the card as bound; clearing removes all three keys
        // together.
        if (data == null || !data.contains(TAG_TX_X)) return null;
        CompoundTag tag = data.copyTag();
        return new BlockPos(tag.getInt(TAG_TX_X), tag.getInt(TAG_TX_Y), tag.getInt(TAG_TX_Z));
    }
}

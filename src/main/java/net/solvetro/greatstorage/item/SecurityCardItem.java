/*
 * Binds a card to a player by writing that player's UUID, split into two longs, and their profile
 * name into the stack's custom data. Using the card while sneaking binds it to the holder, and
 * using it on another player binds it to that player. Both writes happen only on the server, which
 * then shows the holder an action-bar message. Static getters read the binding back, and the
 * tooltip shows the stored name or an unbound note.
 */
package net.solvetro.greatstorage.item;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class SecurityCardItem extends Item {
    private static final String TAG_PLAYER_MOST = "PlayerMost";
    private static final String TAG_PLAYER_LEAST = "PlayerLeast";
    private static final String TAG_PLAYER_NAME = "PlayerName";

    public SecurityCardItem(Properties properties) {
        // The stack size is forced to one whatever properties are passed, so each card carries its
        // own binding.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player.isShiftKeyDown()) {
            ItemStack stack = player.getItemInHand(hand);
            // Only the server writes the data; the client side just returns success, so the
            // binding is not written twice.
            if (!level.isClientSide) {
                UUID uuid = player.getUUID();
                String name = player.getGameProfile().getName();

                // update merges into any existing custom data, so rebinding overwrites these three
                // keys and leaves other keys in place.
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                    tag.putLong(TAG_PLAYER_MOST, uuid.getMostSignificantBits());
                    tag.putLong(TAG_PLAYER_LEAST, uuid.getLeastSignificantBits());
                    tag.putString(TAG_PLAYER_NAME, name);
                });

                // Passing true shows the message on the action bar instead of in chat.
                player.displayClientMessage(Component.translatable(
                        "item.great_storage.security_card.bound", name
                ).withStyle(ChatFormatting.GREEN), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Without sneaking, the card behaves as a plain item.
        return super.use(level, player, hand);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player user, LivingEntity target, InteractionHand hand) {
        // Non-player targets return PASS, so other interactions can still handle them.
        if (target instanceof Player targetPlayer) {
            if (!user.level().isClientSide) {
                UUID targetUUID = targetPlayer.getUUID();
                String targetName = targetPlayer.getGameProfile().getName();

                // The card is read again from the user's hand rather than taken from the stack
                // argument, and the binding is written to that stack.
                ItemStack cardStack = user.getItemInHand(hand);
                CustomData.update(DataComponents.CUSTOM_DATA, cardStack, tag -> {
                    tag.putLong(TAG_PLAYER_MOST, targetUUID.getMostSignificantBits());
                    tag.putLong(TAG_PLAYER_LEAST, targetUUID.getLeastSignificantBits());
                    tag.putString(TAG_PLAYER_NAME, targetName);
                });

                user.displayClientMessage(Component.translatable(
                        "item.great_storage.security_card.bound", targetName
                ).withStyle(ChatFormatting.GREEN), true);
            }
            return InteractionResult.sidedSuccess(user.level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        String name = getBoundPlayerName(stack);
        if (name != null) {
            tooltipComponents.add(Component.translatable(
                    "item.great_storage.security_card.bound_to", name
            ).withStyle(ChatFormatting.AQUA));
        } else {
            tooltipComponents.add(Component.translatable("item.great_storage.security_card.unbound")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Nullable
    public static UUID getBoundPlayerUUID(ItemStack stack) {
        CustomData dc = stack.get(DataComponents.CUSTOM_DATA);
        // Only PlayerMost is checked here; if PlayerLeast is missing, getLong yields 0 for that
        // half.
        if (dc == null || !dc.contains(TAG_PLAYER_MOST)) return null;
        CompoundTag tag = dc.copyTag();
        return new UUID(tag.getLong(TAG_PLAYER_MOST), tag.getLong(TAG_PLAYER_LEAST));
    }

    @Nullable
    public static String getBoundPlayerName(ItemStack stack) {
        CustomData dc = stack.get(DataComponents.CUSTOM_DATA);
        // The name is checked separately from the UUID keys, so the tooltip and isBound can
        // disagree when only one of them is stored.
        if (dc == null || !dc.contains(TAG_PLAYER_NAME)) return null;
        return dc.copyTag().getString(TAG_PLAYER_NAME);
    }

    /**
     * Bound status follows the UUID keys, not the stored name.
     */
    public static boolean isBound(ItemStack stack) {
        return getBoundPlayerUUID(stack) != null;
    }
}

/*
 * Sends block drops into a storage network and pushes a once-per-second HUD packet, and both
 * features find their network through the same lookup. The two static event handlers keep no state
 * between calls. Each calls findPlayerNetwork, which scans the player's inventory and then, if
 * Curios is loaded, the equipped curios for a wireless terminal bound to a network. It returns the
 * first active network reached through a registry transmitter entry. Drop capture needs a
 * main-hand tool of the Resonite tier, and the HUD needs Resonite material in all four armor
 * slots.
 */
package net.solvetro.greatstorage.event;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkEnergyComponent;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.init.GreatStorageModArmorMaterials;
import net.solvetro.greatstorage.item.ResoniteTier;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.item.WirelessCraftingTerminalItem;
import net.solvetro.greatstorage.item.WirelessFluidTerminalItem;
import net.solvetro.greatstorage.item.WirelessTerminalItem;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.solvetro.greatstorage.network.packet.ResoniteHudSyncPacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Handles Resonite gear abilities:
 * 1. Drops of blocks broken with a Resonite tool are routed into the player's network
 * 2. HUD sync - sends network energy and stored item count to players wearing full Resonite armor
 */
public class ResoniteToolHandler {

    /**
     * Acts only on the server and only when a ServerPlayer broke the block. Any tool that is not
     * tiered, or is of another tier, leaves the drops untouched. Each non-empty drop is offered to
     * the network at its full count with Action.EXECUTE.
     */
    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getBreaker() instanceof ServerPlayer player)) return;

        ItemStack tool = player.getMainHandItem();
        if (!(tool.getItem() instanceof TieredItem tieredItem)) return;
        // The tier is compared by reference against the Resonite tier singleton.
        if (tieredItem.getTier() != ResoniteTier.INSTANCE) return;

        INetwork network = findPlayerNetwork(player, level);
        if (network == null || !network.isActive()) return;

        var drops = event.getDrops();
        // An explicit iterator is used so that fully stored drops can be removed from the list
        // while it is being walked, through Iterator.remove.
        Iterator<ItemEntity> it = drops.iterator();
        while (it.hasNext()) {
            ItemEntity itemEntity = it.next();
            ItemStack drop = itemEntity.getItem();
            if (drop.isEmpty()) continue;

            ItemStorageKey key = ItemStorageKey.of(drop);
            long inserted = network.getStorage().insert(ItemStorageChannel.INSTANCE, key, drop.getCount(), Action.EXECUTE);

            // A full insert removes the entity so nothing spawns. A partial insert shrinks the
            // stack in place; for example, a 64 stack with 40 inserted leaves 24 to drop. Zero
            // inserted leaves the drop as it was. The int cast stays in range because this branch
            // only runs when inserted is below the stack's int count.
            if (inserted >= drop.getCount()) {
                it.remove();
            } else if (inserted > 0) {
                drop.shrink((int) inserted);
            }
        }
    }

    /**
     * Returns the first active network found, or null, checking inventory slots before curios. A
     * terminal whose binding has no registry entry, or whose network is missing or inactive, is
     * skipped and the scan moves on to the next slot.
     */
    @Nullable
    private static INetwork findPlayerNetwork(ServerPlayer player, ServerLevel level) {
        // Check inventory for wireless terminal
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            UUID netId = getNetworkId(stack);
            if (netId != null) {
                Optional<Map.Entry<BlockPos, WirelessRegistry.WirelessTxEntry>> found =
                        WirelessRegistry.findNearestOnNetwork(level, player.blockPosition(), netId);
                if (found.isPresent()) {
                    // The network is fetched by the id held in the registry entry, not directly by
                    // the terminal's own netId.
                    INetwork net = NetworkManager.get().getNetwork(found.get().getValue().networkId());
                    if (net != null && net.isActive()) return net;
                }
            }
        }

        // Check Curios slot
        if (ModList.get().isLoaded("curios")) {
            // Curios classes are reached only after the mod-loaded check, so without Curios the
            // lookup ends with the inventory scan.
            INetwork curiosNet = findInCurios(player, level);
            if (curiosNet != null) return curiosNet;
        }

        return null;
    }

    @Nullable
    private static UUID getNetworkId(ItemStack stack) {
        // Only these four wireless terminal item classes count, and all of them read their binding
        // through WirelessTerminalItem.getBoundNetworkId. Any other item yields null.
        if (stack.getItem() instanceof WirelessTerminalItem
                || stack.getItem() instanceof WirelessCraftingTerminalItem
                || stack.getItem() instanceof WirelessFluidTerminalItem
                || stack.getItem() instanceof UniversalWirelessTerminalItem) {
            return WirelessTerminalItem.getBoundNetworkId(stack);
        }
        return null;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Does its work only on ticks where tickCount is a multiple of 20, such as 0, 20 and 40,
        // which is once per second at the standard 20 ticks per second.
        if (player.tickCount % 20 != 0) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!hasFullResoniteArmor(player)) return;

        INetwork network = findPlayerNetwork(player, level);
        if (network == null || !network.isActive()) return;

        // Get network status
        INetworkEnergyComponent energy = network.getEnergy();
        // A network with no energy component reports 0 of 0 rather than failing.
        int energyStored = energy != null ? energy.getStored() : 0;
        int maxEnergy = energy != null ? energy.getCapacity() : 0;

        // Count total stored items
        long totalItems = 0;
        // Sums the counts of every stored item key into a long, so totals past int range survive.
        // The whole item list is walked on each send.
        for (StorageStack<ItemStorageKey> entry : network.getStorage().getStored(ItemStorageChannel.INSTANCE)) {
            totalItems += entry.count();
        }

        // Send data to client
        PacketDistributor.sendToPlayer(player, new ResoniteHudSyncPacket(
                energyStored, maxEnergy, totalItems));
    }

    /**
     * All four slots must pass, so a single missing or non-Resonite piece disables the HUD. The
     * material's BODY entry plays no part here.
     */
    private static boolean hasFullResoniteArmor(ServerPlayer player) {
        return isResoniteArmor(player.getItemBySlot(EquipmentSlot.HEAD))
                && isResoniteArmor(player.getItemBySlot(EquipmentSlot.CHEST))
                && isResoniteArmor(player.getItemBySlot(EquipmentSlot.LEGS))
                && isResoniteArmor(player.getItemBySlot(EquipmentSlot.FEET));
    }

    private static boolean isResoniteArmor(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof ArmorItem armor) {
            // Compares the material holder by reference with the registered RESONITE holder.
            return armor.getMaterial() == GreatStorageModArmorMaterials.RESONITE;
        }
        return false;
    }

    @Nullable
    private static INetwork findInCurios(ServerPlayer player, ServerLevel level) {
        // Any exception from the Curios lookup is swallowed, so a failure there is treated like
        // finding no network.
        try {
            Optional<ICuriosItemHandler> curiosOpt = CuriosApi.getCuriosInventory(player);
            if (curiosOpt.isPresent()) {
                IItemHandlerModifiable handler = curiosOpt.get().getEquippedCurios();
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStackInSlot(i);
                    UUID netId = getNetworkId(stack);
                    if (netId != null) {
                        Optional<Map.Entry<BlockPos, WirelessRegistry.WirelessTxEntry>> found =
                                WirelessRegistry.findNearestOnNetwork(level, player.blockPosition(), netId);
                        if (found.isPresent()) {
                            INetwork net = NetworkManager.get().getNetwork(found.get().getValue().networkId());
                            if (net != null && net.isActive()) return net;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}

/*
 * Tests the crafting requester block: filters placed through its menu make a network with a
 * crafting CPU and recipes keep crafting toward a target, and each filter slot's status number is
 * synced to the client copy of the menu. The network, CPU and recipe patterns come from
 * CraftingJobTest helpers, and TestHost drives placing, using and ticking.
 */
package net.solvetro.greatstorage.crafting;

import static net.solvetro.greatstorage.crafting.CraftingJobTest.INGOT;
import static net.solvetro.greatstorage.crafting.CraftingJobTest.RAW;
import static net.solvetro.greatstorage.crafting.CraftingJobTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.world.inventory.CraftingRequesterMenu;
import org.junit.jupiter.api.Test;

class CraftingRequesterTest {
    /**
     * Sets the carried stack, performs a PICKUP click with the given mouse button, then clears the
     * carried stack so nothing is left over for the next click.
     */
    static void click(ServerPlayer player, int slot, int button, ItemStack carried) {
        player.containerMenu.setCarried(carried);
        player.containerMenu.clicked(slot, button, ClickType.PICKUP, player);
        player.containerMenu.setCarried(ItemStack.EMPTY);
    }

    @Test
    void aFilterWithAQuantityMakesTheNetworkCraftUpToItAndTheSlotStatusesReachTheMenu() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2400, 64, 0);
        ServerPlayer player = CraftingJobTest.crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), CraftingJobTest.recipes(level));
        TestHost.place(player, base.offset(4, 0, 1), GreatStorageModItems.CRAFTING_REQUESTER.get());
        TestHost.tick(level, 2);
        // Starting stock is 5 raw and 1 ingot; the final counts are traced against these numbers.
        CraftingJobTest.store(level, base, RAW.copyWithCount(5));
        CraftingJobTest.store(level, base, INGOT.copy());
        TestHost.use(player, base.offset(4, 0, 1));
        // Slot 0 gets a left click with 2 ingots and then a right click with 1 ingot; the final
        // assertion expects 3 ingots, the sum of these two stacks.
        click(player, 0, 0, INGOT.copyWithCount(2));
        click(player, 0, 1, INGOT.copy());
        click(player, 1, 0, new ItemStack(Items.QUARTZ));
        // The client player's menu is checked, so the statuses asserted below are the values
        // synced from the server.
        CraftingRequesterMenu client = assertInstanceOf(CraftingRequesterMenu.class, player.clientPlayer.containerMenu);

        TestHost.tick(level, 100);
        // The statuses are pinned as raw numbers: slot 0 reads 2 here and 1 after the 200 further
        // ticks, while the quartz filter in slot 1 stays at 3.
        assertEquals(List.of(2, 3), List.of(client.getSlotStatus(0), client.getSlotStatus(1)));
        TestHost.tick(level, 200);
        assertEquals(List.of(1, 3), List.of(client.getSlotStatus(0), client.getSlotStatus(1)));
        // Ingots go from 1 to 3 and raw goes from 5 to 3, so two crafts ran, each using one raw,
        // and crafting stopped once the ingot count reached 3.
        assertEquals(List.of(3L, 3L), List.of(count(level, base, INGOT.getItem()), count(level, base, RAW.getItem())));
    }
}

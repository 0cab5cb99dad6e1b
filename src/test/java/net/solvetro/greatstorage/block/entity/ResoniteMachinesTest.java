/*
 * Tests that run three resonite machines in a fresh level with one player. The synthesizer is
 * given energy and inputs through its menu and checked after it has run. The crystal growth basin
 * sits over water and advances its stage once a catalyst block is placed beside it. The forge
 * controller gets a 3×3×3 frame that is finished last, then runs a crystal through the chosen
 * mode. The click helper puts a stack on the cursor and drops it into a menu slot, so a menu must
 * have been opened with TestHost.use beforehand.
 */
package net.solvetro.greatstorage.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.CrystalGrowthBasinBlock;
import net.solvetro.greatstorage.block.ResonanceForgeControllerBlock;
import net.solvetro.greatstorage.block.ResonanceForgeFrameBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.ForgeModeSwitchPacket;
import org.junit.jupiter.api.Test;

class ResoniteMachinesTest {
    private final ServerLevel level = TestHost.level();
    private final ServerPlayer player = TestHost.player(level);
    private final BlockPos pos = new BlockPos(0, 64, 0);

    ResoniteMachinesTest() {
        // z = -2 puts the player two blocks north of pos, facing the machine under test.
        player.setPos(0, 64, -2);
    }

    private void click(int slot, ItemStack stack) {
        player.containerMenu.setCarried(stack);
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
    }

    @Test
    void synthesizerTurnsSeedAndDeepslateIntoRawResoniteWithFeAndQuartzReseeds() {
        // The setting is static and shared by other tests, so the finally block resets it even
        // when an assertion fails.
        GreatStorageConfig.synthesizerAutoReseed.set(true);
        try {
            TestHost.place(player, pos, GreatStorageModItems.RESONITE_SYNTHESIZER.get());
            // 40,000 FE goes in through the top face; the assertions expect all of it to be spent
            // after 300 ticks.
            level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.UP).receiveEnergy(40_000, false);
            TestHost.use(player, pos);
            click(0, new ItemStack(GreatStorageModItems.RESONITE_SEED.get()));
            click(1, new ItemStack(Items.DEEPSLATE, 3));
            click(2, new ItemStack(Items.QUARTZ));
            // After 300 ticks the expected state is three outputs, the quartz used up by
            // reseeding, one of the three deepslate left and no stored energy.
            TestHost.tick(level, 300);

            ResoniteSynthesizerBlockEntity synth = (ResoniteSynthesizerBlockEntity) level.getBlockEntity(pos);
            assertEquals(3, synth.getInventory().getStackInSlot(ResoniteSynthesizerBlockEntity.OUTPUT_SLOT).getCount());
            assertTrue(synth.getInventory().getStackInSlot(ResoniteSynthesizerBlockEntity.QUARTZ_SLOT).isEmpty());
            assertEquals(1, synth.getInventory().getStackInSlot(ResoniteSynthesizerBlockEntity.DEEPSLATE_SLOT).getCount());
            assertEquals(0, synth.getEnergyStorage().getEnergyStored());
        } finally {
            GreatStorageConfig.synthesizerAutoReseed.set(false);
        }
    }

    @Test
    void crystalAboveWaterGrowsOnceACatalystIsBesideIt() {
        // The basin grows only over water, so the water goes in before the basin is placed.
        level.setBlockAndUpdate(pos.below(), Blocks.WATER.defaultBlockState());
        TestHost.place(player, pos, GreatStorageModItems.CRYSTAL_GROWTH_BASIN.get());
        // Two crystals used on the basin start it at stage 1, where it stays without a catalyst.
        TestHost.useItemOn(player, pos, new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get(), 2));
        TestHost.tick(level, 5);
        assertEquals(1, level.getBlockState(pos).getValue(CrystalGrowthBasinBlock.STAGE));

        // Ice beside the basin acts as the catalyst. It moves the basin to stage 2, then to stage
        // 3 after 1200 more ticks, and harvesting yields a glacial crystal.
        level.setBlockAndUpdate(pos.east(), Blocks.ICE.defaultBlockState());
        TestHost.tick(level, 5);
        assertEquals(2, level.getBlockState(pos).getValue(CrystalGrowthBasinBlock.STAGE));
        TestHost.tick(level, 1200);
        assertEquals(3, level.getBlockState(pos).getValue(CrystalGrowthBasinBlock.STAGE));
        TestHost.use(player, pos);
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(GreatStorageModItems.GLACIAL_CRYSTAL.get())));
    }

    @Test
    void forgeFormedByItsFramesTurnsACrystalIntoTheChosenModesCore() {
        // The creative controller north of the forge controller powers it.
        TestHost.place(player, pos.north(), GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, pos, GreatStorageModItems.RESONANCE_FORGE_CONTROLLER.get());
        // The far top corner of the cube is left out so that placing it later completes the
        // structure.
        BlockPos last = pos.offset(1, 1, 2);
        for (int i = 0; i < 27; i++) {
            // x = i%3-1, y = i/3%3-1, z = i/9, giving a cube spanning -1..1 in x and y and 0..2 in
            // z. For example, i=4 gives (0,0,0), which is pos and is skipped, and i=26 gives
            // (1,1,2), which is last; 25 frames are placed.
            BlockPos frame = pos.offset(i % 3 - 1, i / 3 % 3 - 1, i / 9);
            if (!frame.equals(pos) && !frame.equals(last)) {
                TestHost.place(player, frame, GreatStorageModItems.RESONANCE_FORGE_FRAME.get());
            }
        }
        TestHost.use(player, pos);
        // Mode 2 is the one that turns the crystal into a network core, as the final assertion
        // shows.
        PacketDistributor.sendToServer(new ForgeModeSwitchPacket(2));
        click(0, new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get()));
        TestHost.tick(level, 20);
        // With one frame missing the forge is not formed, so after 20 ticks it is still in phase 0
        // with the crystal loaded.
        assertFalse(level.getBlockState(pos).getValue(ResonanceForgeControllerBlock.FORMED));
        ResonanceForgeControllerBlockEntity forge = (ResonanceForgeControllerBlockEntity) level.getBlockEntity(pos);
        assertEquals(0, forge.getPhase());

        // Placing the last frame sets FORMED on the controller and the frames at once, with no
        // tick in between.
        TestHost.place(player, last, GreatStorageModItems.RESONANCE_FORGE_FRAME.get());
        assertTrue(level.getBlockState(pos).getValue(ResonanceForgeControllerBlock.FORMED));
        assertTrue(level.getBlockState(last).getValue(ResonanceForgeFrameBlock.FORMED));
        TestHost.tick(level, 710);
        assertSame(GreatStorageModItems.NETWORK_CORE.get(), forge.getOutputHandler().getStackInSlot(0).getItem());
        assertTrue(forge.getInputHandler().getStackInSlot(0).isEmpty());
    }
}

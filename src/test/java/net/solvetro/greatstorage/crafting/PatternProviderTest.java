/*
 * Tests pattern providers, both blocks and parts, against a test-only Machine block whose entity
 * exposes a separate four-slot item handler for each side. A test sets up a network and CPU with
 * CraftingJobTest helpers, requests a craft, ticks so the provider pushes ingredients into a
 * machine side, calls MachineEntity.process to stand in for the machine's work, then ticks again
 * so the outputs are pulled into storage. The tests check the slot count of each provider tier,
 * the patterns each provider offers, faces chosen by directional patterns, and that ingredients
 * and outputs are moved once.
 */
package net.solvetro.greatstorage.crafting;

import static net.solvetro.greatstorage.crafting.CraftingJobTest.INGOT;
import static net.solvetro.greatstorage.crafting.CraftingJobTest.RAW;
import static net.solvetro.greatstorage.crafting.CraftingJobTest.count;
import static net.solvetro.greatstorage.crafting.CraftingJobTest.net;
import static net.solvetro.greatstorage.crafting.CraftingJobTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.DirectionalPatternItem;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.network.packet.RequestCraftPacket;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import org.junit.jupiter.api.Test;

class PatternProviderTest {
    /** A machine for the tests: a block entity that is no network node, with an item handler on each side. */
    static final class Machine extends Block implements EntityBlock {
        Machine() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new MachineEntity(pos, state);
        }
    }

    /**
     * Holds one handler for each Direction, indexed by ordinal, so items pushed into a face stay
     * apart from the others.
     */
    static final class MachineEntity extends BlockEntity {
        final ItemStackHandler[] sides = new ItemStackHandler[] {new ItemStackHandler(4), new ItemStackHandler(4),
                new ItemStackHandler(4), new ItemStackHandler(4), new ItemStackHandler(4), new ItemStackHandler(4)};

        MachineEntity(BlockPos pos, BlockState state) {
            super(MACHINE_ENTITY, pos, state);
        }

        /** The machine's work: what is in the side's slots turns into the outputs. */
        void process(Direction side, ItemStack... outputs) {
            // Replaces all four slots of the side: outputs fill slots from 0 and the rest are
            // emptied, so a call with no outputs clears the side; more than four outputs are not
            // written.
            for (int i = 0; i < 4; i++) sides[side.ordinal()].setStackInSlot(i, i < outputs.length ? outputs[i] : ItemStack.EMPTY);
        }

        String contents(Direction side) {
            // Lists only non-empty slots, so a side with one stack reads like "[3
            // great_storage:raw_resonite]" and an empty side reads "[]".
            return Arrays.toString(java.util.stream.IntStream.range(0, 4).mapToObj(i -> sides[side.ordinal()].getStackInSlot(i))
                    .filter(s -> !s.isEmpty()).toArray());
        }
    }

    static final Block MACHINE = new Machine();
    /**
     * MACHINE is declared first because the builder needs the block; the constructor of
     * MachineEntity reads this type.
     */
    static final BlockEntityType<MachineEntity> MACHINE_ENTITY = BlockEntityType.Builder.of(MachineEntity::new, MACHINE).build(null);

    static {
        // The capability lambda gives each face its own handler; a null side falls back to index
        // 0, the DOWN handler.
        new RegisterCapabilitiesEvent().registerBlockEntity(Capabilities.ItemHandler.BLOCK, MACHINE_ENTITY,
                (machine, side) -> machine.sides[side == null ? 0 : side.ordinal()]);
    }

    static MachineEntity machine(ServerLevel level, BlockPos pos) {
        // Machine is an EntityBlock, so setting the block makes the level create a MachineEntity,
        // which the cast depends on.
        level.setBlock(pos, MACHINE.defaultBlockState(), Block.UPDATE_ALL);
        return (MachineEntity) level.getBlockEntity(pos);
    }

    static ItemStack process(ServerLevel level, List<ItemStack> inputs, List<ItemStack> outputs) {
        return ProcessPatternItem.encode(ProcessPatternItem.TYPE_CUSTOM, inputs, outputs, level.registryAccess());
    }

    @Test
    void blockProvidersAndProviderPartsOfEachSizeHandTheirPatternsToTheNetwork() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos base = new BlockPos(2300, 64, 0);
        CraftingJobTest.network(player, base);
        List<ItemStack> crafting = CraftingJobTest.recipes(level);
        List<ItemStack> patterns = List.of(crafting.get(0), crafting.get(1), process(level, List.of(RAW), List.of(new ItemStack(Items.QUARTZ))));
        List<ItemStack> blocks = List.of(new ItemStack(GreatStorageModItems.PATTERN_PROVIDER.get()),
                new ItemStack(GreatStorageModItems.ADVANCED_PATTERN_PROVIDER.get()), new ItemStack(GreatStorageModItems.ELITE_PATTERN_PROVIDER.get()));
        List<ItemStack> parts = List.of(new ItemStack(GreatStorageModItems.ADVANCED_PROVIDER_PART.get()),
                new ItemStack(GreatStorageModItems.ENHANCED_PROVIDER_PART.get()), new ItemStack(GreatStorageModItems.ELITE_PROVIDER_PART.get()));
        for (int i = 0; i < 3; i++) {
            // Tier i puts a block provider at x=i+1 and a provider part one block lower, so each
            // tier has its own column.
            TestHost.place(player, base.offset(i + 1, 0, 1), blocks.get(i).getItem());
            TestHost.place(player, base.offset(i + 1, -1, 0), parts.get(i).getItem());
        }
        TestHost.tick(level, 2);

        for (int i = 0; i < 3; i++) {
            TestHost.use(player, base.offset(i + 1, 0, 1));
            // Subtracting the 36 player-inventory slots leaves the provider's own slots: 9, 18 and
            // 27 for the three block tiers.
            assertEquals(9 * (i + 1), player.clientPlayer.containerMenu.slots.size() - 36);
            CraftingJobTest.provide(player, base.offset(i + 1, 0, 1), List.of(patterns.get(i)));
            TestHost.useItemOn(player, base.offset(i + 1, 0, 0), Direction.DOWN, ItemStack.EMPTY);
            // The three part tiers have 3, 6 and 9 slots of their own.
            assertEquals(3 * (i + 1), player.clientPlayer.containerMenu.slots.size() - 36);
            // Each part gets a directional pattern with input face 1 (UP) and output face 0
            // (DOWN), and a distinct output (ice, deepslate, amethyst block) so it shows up
            // separately in the craftable list.
            player.getInventory().setItem(9, DirectionalPatternItem.encode(process(level, List.of(RAW),
                    List.of(new ItemStack(List.of(Items.ICE, Items.DEEPSLATE, Items.AMETHYST_BLOCK).get(i)))), new int[] {1}, 0, level.registryAccess()));
            // Index 3*(i+1) is the first slot after the part's own slots, the one backed by
            // inventory slot 9.
            player.containerMenu.clicked(3 * (i + 1), 0, ClickType.QUICK_MOVE, player);
            player.closeContainer();
        }
        // Six distinct craftable outputs are expected: two from crafting patterns, quartz from the
        // process pattern, and the three directional outputs, compared after sorting their
        // strings.
        assertEquals(List.of("1 great_storage:resonite_ingot", "1 minecraft:amethyst_block", "1 minecraft:deepslate", "1 minecraft:ice",
                "1 minecraft:quartz", "9 great_storage:resonite_nugget"),
                net(level, base).getCrafting().getCraftableItems().stream().map(ItemStack::toString).sorted().toList());
    }

    @Test
    void aProcessingJobPushesIngredientsIntoTheMachineBesideABlockProviderAndStoresItsOutputs() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2320, 64, 0);
        CraftingJobTest.crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), List.of(process(level,
                List.of(RAW.copyWithCount(3)), List.of(INGOT.copyWithCount(2), new ItemStack(GreatStorageModItems.RESONITE_DUST.get())))));
        MachineEntity machine = machine(level, base.offset(2, 0, 2));
        store(level, base, RAW.copyWithCount(6));
        // Each run of the pattern makes 2 ingots from 3 raw, so a request for 4 ingots needs two
        // runs, which use all 6 stored raw.
        PacketDistributor.sendToServer(new RequestCraftPacket(INGOT, 4));
        for (int craft = 1; craft <= 2; craft++) {
            TestHost.tick(level, 3);
            // Each time, the machine's DOWN side holds exactly one batch of 3 raw, so the next
            // batch is pushed only after the earlier one has been taken out.
            assertEquals("[3 great_storage:raw_resonite]", machine.contents(Direction.DOWN));
            machine.process(Direction.DOWN, INGOT.copyWithCount(2), new ItemStack(GreatStorageModItems.RESONITE_DUST.get()));
            TestHost.tick(level, 3);
            // After run n, storage holds 2n ingots and n dust: 2 and 1, then 4 and 2.
            assertEquals(List.of(2L * craft, (long) craft), List.of(count(level, base, INGOT.getItem()),
                    count(level, base, GreatStorageModItems.RESONITE_DUST.get())));
        }
        assertEquals(0, count(level, base, RAW.getItem()));
    }

    @Test
    void aProviderPartPushesEachIngredientIntoItsFaceAndTakesTheOutputsFromTheOutputFace() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2340, 64, 0);
        ServerPlayer player = CraftingJobTest.crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), List.of());
        TestHost.place(player, base.offset(4, -1, 0), GreatStorageModItems.ADVANCED_PROVIDER_PART.get());
        MachineEntity machine = machine(level, base.offset(4, -1, 0));
        TestHost.useItemOn(player, base.offset(4, 0, 0), Direction.DOWN, ItemStack.EMPTY);
        // The inputs are sent to the UP and NORTH faces and the output is taken from the EAST
        // face.
        player.getInventory().setItem(9, DirectionalPatternItem.encode(process(level, List.of(RAW.copyWithCount(2), new ItemStack(Items.ICE)),
                List.of(INGOT)), new int[] {Direction.UP.ordinal(), Direction.NORTH.ordinal()}, Direction.EAST.ordinal(), level.registryAccess()));
        // Index 3 is the first slot after the advanced part's three own slots, the one backed by
        // inventory slot 9.
        player.containerMenu.clicked(3, 0, ClickType.QUICK_MOVE, player);
        TestHost.use(player, base.offset(3, 0, 1));
        store(level, base, RAW.copyWithCount(2));
        store(level, base, new ItemStack(Items.ICE));
        PacketDistributor.sendToServer(new RequestCraftPacket(INGOT, 1));
        TestHost.tick(level, 3);

        // Each ingredient arrives only on the face given for it.
        assertEquals(List.of("[2 great_storage:raw_resonite]", "[1 minecraft:ice]"), List.of(machine.contents(Direction.UP), machine.contents(Direction.NORTH)));
        machine.process(Direction.UP);
        machine.process(Direction.NORTH);
        // The input faces are emptied and the ingot is put on EAST, standing in for the machine's
        // work.
        machine.process(Direction.EAST, INGOT.copy());
        TestHost.tick(level, 3);
        // The ingot is pulled from the EAST face into storage, and both raw were used up.
        assertEquals(List.of(1L, 0L), List.of(count(level, base, INGOT.getItem()), count(level, base, RAW.getItem())));
    }

    @Test
    void ingredientsGoIntoTheMachineOnceAndEveryOutputPulledReachesStorage() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2360, 64, 0);
        // The pattern's second input is a fluid, 1000 units of water, carried as a phantom filter
        // item.
        ItemStack water = FilterPhantomItem.forFluid(new FluidStack(Fluids.WATER, 1000));
        ServerPlayer player = CraftingJobTest.crafting(level, base, GreatStorageModItems.ELITE_CRAFTING_CPU.get(),
                List.of(process(level, List.of(RAW.copyWithCount(2), water), List.of(INGOT))));
        TestHost.place(player, base.offset(4, 0, 1), GreatStorageModItems.PATTERN_PROVIDER.get());
        TestHost.tick(level, 2);
        CraftingJobTest.provide(player, base.offset(4, 0, 1), List.of(process(level, List.of(new ItemStack(Items.DEEPSLATE)), List.of(new ItemStack(Items.ICE)))));
        // The machine has only item handlers, so it can take the raw items but has no fluid
        // handler.
        MachineEntity noTank = machine(level, base.offset(2, 0, 2));
        MachineEntity doubler = machine(level, base.offset(4, 0, 2));
        store(level, base, RAW.copyWithCount(2));
        store(level, base, new ItemStack(Items.DEEPSLATE));
        net(level, base).getStorage().insert(FluidStorageChannel.INSTANCE, new FluidStack(Fluids.WATER, 1000), 1000, Action.EXECUTE);
        TestHost.use(player, base.offset(3, 0, 1));
        PacketDistributor.sendToServer(new RequestCraftPacket(INGOT, 1));
        PacketDistributor.sendToServer(new RequestCraftPacket(new ItemStack(Items.ICE), 1));
        TestHost.tick(level, 3);
        // The doubler returns 2 ice where the pattern promises 1, which tests output beyond the
        // pattern.
        doubler.process(Direction.DOWN, new ItemStack(Items.ICE, 2));
        TestHost.tick(level, 5);

        // The 2 raw are in the machine exactly once, so ingredients are not pushed again while the
        // fluid part cannot be delivered.
        assertEquals("[2 great_storage:raw_resonite]", noTank.contents(Direction.DOWN));
        // sides[0] is the DOWN handler; ice in storage plus ice still in that slot must total the
        // 2 produced, so no output is lost or duplicated however much has been pulled.
        assertEquals(2, count(level, base, Items.ICE) + doubler.sides[0].getStackInSlot(0).getCount());
    }
}

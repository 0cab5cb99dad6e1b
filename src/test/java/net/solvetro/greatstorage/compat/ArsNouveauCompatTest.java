/*
 * Checks the Ars Nouveau integration: source moved by importer and exporter parts onto a source
 * disk, the network source jar that serves the disk's source to Ars Nouveau, and energy paid for
 * with source. Each test builds a controller with three cables through the network helper, adding
 * a drive with a source disk when source must be stored. It then ticks the level and compares
 * source and controller energy amounts.
 */
package net.solvetro.greatstorage.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.api.source.ISpecialSourceProvider;
import com.hollingsworth.arsnouveau.api.source.SourceManager;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.ArsNouveauCompat;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import org.junit.jupiter.api.Test;

class ArsNouveauCompatTest {
    /** An Ars Nouveau source jar. */
    static final class Jar implements ISourceCap {
        int source;
        final int capacity;
        Jar(int source, int capacity) { this.source = source; this.capacity = capacity; }
        public int getSource() { return source; }
        public int getSourceCapacity() { return capacity; }
        public int receiveSource(int amount, boolean simulate) {
            int moved = Math.min(amount, capacity - source);
            if (!simulate) source += moved;
            return moved;
        }
        public int extractSource(int amount, boolean simulate) {
            int moved = Math.min(amount, source);
            if (!simulate) source -= moved;
            return moved;
        }
    }

    static Jar jar(ServerLevel level, BlockPos pos, int source, int capacity) {
        Jar jar = new Jar(source, capacity);
        // Registers the jar as the source capability at that position, so parts and the network
        // reach it through the level.
        TestHost.machine(level, pos, CapabilityRegistry.SOURCE_CAPABILITY, jar);
        return jar;
    }

    static ISourceCap cap(ServerLevel level, BlockPos pos) {
        // Always queries the up side; the assertions here do not depend on the side.
        return level.getCapability(CapabilityRegistry.SOURCE_CAPABILITY, pos, Direction.UP);
    }

    /** The controller at o, cables o+1..o+3 east; with a drive holding a source disk south of the first cable. */
    static ServerPlayer network(ServerLevel level, BlockPos o, ItemLike controller, boolean drive) {
        ServerPlayer player = TestHost.player(level);
        TestHost.place(player, o, controller);
        for (int i = 1; i <= 3; i++) TestHost.place(player, o.offset(i, 0, 0), GreatStorageModItems.CABLE.get());
        if (drive) {
            // The drive stands south of the first cable. The jar and converter in the tests go
            // south of the second cable, which keeps them off the drive.
            TestHost.place(player, o.offset(1, 0, 1), GreatStorageModItems.UNIVERSAL_DRIVE.get());
            ((UniversalDriveBlockEntity) level.getBlockEntity(o.offset(1, 0, 1))).getItemHandler()
                    .insertItem(0, new ItemStack(ArsNouveauCompat.SOURCE_DISK_10K.get()), false);
        }
        return player;
    }

    @Test
    void sourceImportedOntoTheDiskIsServedByTheNetworkJarAndExported() {
        ServerLevel level = TestHost.level();
        BlockPos o = new BlockPos(1100, 64, 0);
        ServerPlayer player = network(level, o, GreatStorageModItems.CREATIVE_CONTROLLER.get(), true);
        BlockPos jarPos = o.offset(2, 0, 1);
        TestHost.place(player, jarPos, ArsNouveauCompat.NETWORK_SOURCE_JAR_ITEM.get());
        // The outside jar's position is the one below the third cable, where the importer part is
        // placed next, so the importer draws from it.
        Jar outside = jar(level, o.offset(3, -1, 0), 2000, 5000);
        TestHost.place(player, o.offset(3, -1, 0), GreatStorageModItems.IMPORTER_PART.get());
        TestHost.tick(level, 25);
        // 25 ticks are enough for the importer to move all 2000 source onto the disk.
        assertEquals(0, outside.source);

        assertEquals(2000, cap(level, jarPos).getSource());
        // The jar reports the 10K disk's capacity, not a capacity of its own.
        assertEquals(10_000, cap(level, jarPos).getSourceCapacity());
        // The network jar is registered with Ars Nouveau's source manager as a provider at its own
        // position.
        ISpecialSourceProvider registered = SourceManager.INSTANCE.getProviders(level).get(0);
        assertEquals(jarPos, registered.getCurrentPos());
        assertEquals(2000, registered.getSource().getSource());
        assertEquals(500, cap(level, jarPos).extractSource(500, false));
        // more than the disk holds: only what is there
        assertEquals(1500, cap(level, jarPos).extractSource(1600, true));

        Jar target = jar(level, o.offset(2, -1, 0), 0, 1000);
        TestHost.place(player, o.offset(2, -1, 0), GreatStorageModItems.EXPORTER_PART.get());
        TestHost.tick(level, 15);
        // The exporter fills the 1000-capacity target, leaving 2000 − 500 − 1000 = 500 on the
        // disk.
        assertEquals(1000, target.source);
        assertEquals(500, cap(level, jarPos).getSource());
    }

    @Test
    void theConverterTurnsSourceIntoTheControllersEnergy() {
        ServerLevel level = TestHost.level();
        BlockPos o = new BlockPos(1100, 64, 20);
        ServerPlayer player = network(level, o, GreatStorageModItems.CONTROLLER.get(), false);
        TestHost.place(player, o.offset(2, 0, 1), ArsNouveauCompat.SOURCE_CONVERTER_ITEM.get());
        // One tick lets the network form, so its consumption can be read.
        TestHost.tick(level, 1);
        ControllerBlockEntity controller = (ControllerBlockEntity) level.getBlockEntity(o);
        level.getCapability(Capabilities.EnergyStorage.BLOCK, o, Direction.UP).receiveEnergy(1000, false);
        int consumption = controller.getNetwork().getEnergy().getTotalConsumption();

        ISourceCap converter = cap(level, o.offset(2, 0, 1));
        assertEquals(150, converter.receiveSource(150, false));
        // The converter accepts source but gives none back out.
        assertEquals(0, converter.extractSource(150, false));
        TestHost.tick(level, 1);
        assertEquals(0, converter.getSource());
        // Each source unit becomes 100 energy, and one tick's consumption is paid. With a
        // consumption of 20, the controller would hold 1000 + 15,000 − 20 = 15,980.
        assertEquals(1000 + 150 * 100 - consumption, controller.getEnergyStored());
    }

    @Test
    void storedSourcePaysTheControllersShortfall() {
        ServerLevel level = TestHost.level();
        BlockPos o = new BlockPos(1100, 64, 40);
        ServerPlayer player = network(level, o, GreatStorageModItems.CONTROLLER.get(), true);
        TestHost.place(player, o.offset(2, 0, 1), ArsNouveauCompat.NETWORK_SOURCE_JAR_ITEM.get());
        TestHost.tick(level, 1);
        ControllerBlockEntity controller = (ControllerBlockEntity) level.getBlockEntity(o);
        int consumption = controller.getNetwork().getEnergy().getTotalConsumption();
        // Exactly one tick of consumption is stored, so the first tick empties the controller and
        // the second tick has a shortfall.
        controller.receiveEnergy(consumption, false);
        assertEquals(500, cap(level, o.offset(2, 0, 1)).receiveSource(500, false));

        TestHost.tick(level, 1);
        assertEquals(0, controller.getEnergyStored());
        TestHost.tick(level, 1);
        // Source pays the shortfall rounded up to whole units of 100 energy. A consumption of 250
        // costs 3 source, and the 50 energy left over stays stored.
        long source = (consumption + 99) / 100;
        assertEquals(500 - source, cap(level, o.offset(2, 0, 1)).getSource());
        assertEquals(source * 100 - consumption, controller.getEnergyStored());
        // The network stays active because source covered the shortfall.
        assertEquals(true, controller.getNetwork().isActive());
    }
}

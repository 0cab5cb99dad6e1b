package net.solvetro.greatstorage.compat.mekanism;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalStorageChannel;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalStorageDisk;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalStorageKey;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Helper methods for Mekanism chemical import/export.
 */
public class MekanismImportExportHelper {

    /**
     * Import chemicals from a Mekanism chemical handler into the network.
     *
     * @param network The network to import into
     * @param targetLevel The level containing the chemical handler
     * @param targetPos The position of the chemical handler
     * @param fromFace The face to interact with
     * @param mbPerOperation Amount of mB to import per operation
     */
    public static void importChemicals(INetwork network, Level targetLevel, BlockPos targetPos,
            Direction fromFace, int mbPerOperation) {
        IChemicalHandler chemicalHandler = targetLevel.getCapability(
            Capabilities.CHEMICAL.block(), targetPos, fromFace);
        if (chemicalHandler == null) {
            return;
        }

        long mbRemaining = mbPerOperation;
        int tanks = chemicalHandler.getChemicalTanks();

        for (int i = 0; i < tanks && mbRemaining > 0; i++) {
            ChemicalStack inTank = chemicalHandler.getChemicalInTank(i);
            if (inTank.isEmpty()) {
                continue;
            }

            long toTake = Math.min(inTank.getAmount(), mbRemaining);

            // Check if network accepts it
            ChemicalStack probe = ChemicalStorageDisk.toIdentity(inTank);
            long accepted = network.getStorage().insert(ChemicalStorageChannel.INSTANCE, probe, toTake, Action.SIMULATE);
            if (accepted <= 0) {
                continue;
            }

            // Extract from source
            ChemicalStack extracted = chemicalHandler.extractChemical(i, accepted, mekanism.api.Action.EXECUTE);
            if (extracted.isEmpty()) {
                continue;
            }

            // Insert into network
            ChemicalStack remainder = ChemicalStorageDisk.toIdentity(extracted);
            network.getStorage().insert(ChemicalStorageChannel.INSTANCE, remainder, extracted.getAmount(), Action.EXECUTE);

            mbRemaining -= extracted.getAmount();
        }
    }

    /**
     * Export chemicals from the network to a Mekanism chemical handler.
     *
     * @param network The network to export from
     * @param targetLevel The level containing the chemical handler
     * @param targetPos The position of the chemical handler
     * @param fromFace The face to interact with
     * @param mbPerOperation Amount of mB to export per operation
     * @param bulkExportMode If true, export even when the target holds no chemicals and no filters are set
     * @param filterConfig The filter configuration handler
     */
    public static void exportChemicals(INetwork network, Level targetLevel, BlockPos targetPos,
            Direction fromFace, int mbPerOperation, boolean bulkExportMode,
            ItemStackHandler filterConfig) {
        IChemicalHandler chemicalHandler = targetLevel.getCapability(
            Capabilities.CHEMICAL.block(), targetPos, fromFace);
        if (chemicalHandler == null) {
            return;
        }

        // Get filter chemicals
        List<ChemicalStorageKey> chemFilters = getChemicalFilters(filterConfig);

        // Without bulk export and filters, only export into a target that already holds chemicals
        if (!bulkExportMode && chemFilters.isEmpty()) {
            boolean hasChemicalsInTarget = false;
            int targetTanks = chemicalHandler.getChemicalTanks();
            for (int i = 0; i < targetTanks; i++) {
                if (!chemicalHandler.getChemicalInTank(i).isEmpty()) {
                    hasChemicalsInTarget = true;
                    break;
                }
            }
            if (!hasChemicalsInTarget) {
                return;
            }
        }

        // Get available chemicals from network
        Collection<StorageStack<ChemicalStack>> stored =
            network.getStorage().getStored(ChemicalStorageChannel.INSTANCE);

        long mbRemaining = mbPerOperation;

        for (var storedEntry : stored) {
            if (mbRemaining <= 0) {
                break;
            }

            ChemicalStack resource = storedEntry.resource();

            // Filter by configured filters (if any)
            if (!chemFilters.isEmpty()) {
                ChemicalStorageKey key = ChemicalStorageKey.of(resource);
                boolean matches = chemFilters.stream().anyMatch(f -> f.equals(key));
                if (!matches) {
                    continue;
                }
            }

            // Limit export amount
            long toExport = Math.min(storedEntry.count(), mbRemaining);

            // Check how much target can accept
            ChemicalStack simInsert = resource.copyWithAmount(toExport);
            ChemicalStack remainder = chemicalHandler.insertChemical(simInsert, mekanism.api.Action.SIMULATE);
            long canInsert = toExport - remainder.getAmount();
            if (canInsert <= 0) {
                continue;
            }

            // Extract only what target can accept
            long canExtract = network.getStorage().extract(ChemicalStorageChannel.INSTANCE,
                ChemicalStorageDisk.toIdentity(resource), canInsert, Action.SIMULATE);
            if (canExtract <= 0) {
                continue;
            }

            // Extract from network (EXECUTE)
            long extracted = network.getStorage().extract(ChemicalStorageChannel.INSTANCE,
                ChemicalStorageDisk.toIdentity(resource), canExtract, Action.EXECUTE);
            if (extracted <= 0) {
                continue;
            }

            // Insert into target
            ChemicalStack toInsert = resource.copyWithAmount(extracted);
            ChemicalStack actualRemainder = chemicalHandler.insertChemical(toInsert, mekanism.api.Action.EXECUTE);
            long actuallyInserted = extracted - actualRemainder.getAmount();

            // Return unexported chemicals to network
            if (actuallyInserted < extracted) {
                long returnAmount = extracted - actuallyInserted;
                network.getStorage().insert(ChemicalStorageChannel.INSTANCE,
                    ChemicalStorageDisk.toIdentity(resource), returnAmount, Action.EXECUTE);
            }

            mbRemaining -= actuallyInserted;
        }
    }

    /**
     * Get chemical filters from the configured phantom items.
     */
    private static List<ChemicalStorageKey> getChemicalFilters(ItemStackHandler filterConfig) {
        List<ChemicalStorageKey> filters = new ArrayList<>();

        for (int i = 0; i < filterConfig.getSlots(); i++) {
            ItemStack stack = filterConfig.getStackInSlot(i);
            if (FilterPhantomItem.isChemicalPhantom(stack)) {
                CompoundTag tag = FilterPhantomItem.getChemicalTag(stack);
                if (tag != null) {
                    ChemicalStack chem = MekanismJeiHelper.fromNbt(tag);
                    if (chem != null && !chem.isEmpty()) {
                        filters.add(ChemicalStorageKey.of(chem));
                    }
                }
            }
        }

        return filters;
    }
}

/*
 * Moves Mekanism chemicals between a storage network and the machines at given block positions,
 * with each chemical named by a CompoundTag that is decoded through MekanismJeiHelper.fromNbt. On
 * the network side, the decoded stack is converted to its storage identity and passed to the
 * network's storage on the chemical channel. On the machine side, the Mekanism chemical capability
 * is looked up at each position: push and pull try the six faces and then the null side, while the
 * readiness check tries only the faces. A tag that decodes to null or an empty stack makes each
 * method return 0 or false without touching anything.
 */
package net.solvetro.greatstorage.compat.mekanism;

import java.util.List;

import javax.annotation.Nullable;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalStorageChannel;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalStorageDisk;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Helpers for moving Mekanism chemicals between a storage network and machines,
 * using the standard Mekanism chemical capability.
 */
public class MekanismCraftingHelper {

    /**
     * Passes amount and action straight through, so with SIMULATE it reports how much could be
     * taken without changing the network. The return value is whatever the storage reports.
     */
    public static long extractChemical(INetwork network, CompoundTag chemTag, long amount, Action action) {
        ChemicalStack chem = MekanismJeiHelper.fromNbt(chemTag);
        if (chem == null || chem.isEmpty()) return 0;
        var resource = ChemicalStorageDisk.toIdentity(chem);
        return network.getStorage().extract(ChemicalStorageChannel.INSTANCE, resource, amount, action);
    }

    /**
     * Counterpart of extractChemical for inserting; the return value is whatever the network
     * storage reports for the insert.
     */
    public static long insertChemical(INetwork network, CompoundTag chemTag, long amount, Action action) {
        ChemicalStack chem = MekanismJeiHelper.fromNbt(chemTag);
        if (chem == null || chem.isEmpty()) return 0;
        var resource = ChemicalStorageDisk.toIdentity(chem);
        return network.getStorage().insert(ChemicalStorageChannel.INSTANCE, resource, amount, action);
    }

    /**
     * Simulates taking Long.MAX_VALUE, so the result is how much of this chemical the network
     * would give up, and nothing is removed.
     */
    public static long getAvailable(INetwork network, CompoundTag chemTag) {
        return extractChemical(network, chemTag, Long.MAX_VALUE, Action.SIMULATE);
    }

    /**
     * Push a chemical into a machine via the standard Mekanism chemical capability.
     * Tries all sides of each machine block entity, then falls back to no-side.
     */
    public static boolean pushChemicalToMachine(Level level, List<BlockPos> machinePositions,
                                                 CompoundTag chemTag, long amount) {
        ChemicalStack chem = MekanismJeiHelper.fromNbt(chemTag);
        if (chem == null || chem.isEmpty() || amount <= 0) return false;
        // toInsert carries the requested amount, whatever amount the tag itself holds. Each
        // simulation gets a copy, and the execute call gets toInsert itself.
        ChemicalStack toInsert = chem.copyWithAmount(amount);

        // Positions are tried in list order and faces in Direction.values() order. false means no
        // side of any position would take the full amount, or that amount was not positive.
        for (BlockPos pos : machinePositions) {
            for (Direction face : Direction.values()) {
                IChemicalHandler handler = level.getCapability(Capabilities.CHEMICAL.block(), pos, face);
                if (handler != null) {
                    ChemicalStack remainder = handler.insertChemical(toInsert.copy(), mekanism.api.Action.SIMULATE);
                    // Only a handler that would take the whole amount is used. With amount 1000
                    // and a remainder of 200, canInsert is 800, so this side is skipped and the
                    // next face or position is tried. The first side that accepts everything gets
                    // the real insert and ends the search.
                    long canInsert = amount - remainder.getAmount();
                    if (canInsert >= amount) {
                        handler.insertChemical(toInsert, mekanism.api.Action.EXECUTE);
                        return true;
                    }
                }
            }
            // Also try with null side
            IChemicalHandler handler = level.getCapability(Capabilities.CHEMICAL.block(), pos, null);
            if (handler != null) {
                ChemicalStack remainder = handler.insertChemical(toInsert.copy(), mekanism.api.Action.SIMULATE);
                long canInsert = amount - remainder.getAmount();
                if (canInsert >= amount) {
                    handler.insertChemical(toInsert, mekanism.api.Action.EXECUTE);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pull a chemical from a machine's output via the standard Mekanism chemical capability.
     * Tries all sides of each machine, then no-side; returns 0 if no tank holds the expected amount.
     */
    public static long pullChemicalFromMachine(Level level, List<BlockPos> machinePositions,
                                                CompoundTag chemTag, long expectedAmount) {
        ChemicalStack chem = MekanismJeiHelper.fromNbt(chemTag);
        if (chem == null || chem.isEmpty()) return 0;

        for (BlockPos pos : machinePositions) {
            for (Direction face : Direction.values()) {
                long pulled = tryPullFromHandler(level, pos, face, chem, expectedAmount);
                // A side that yields less than expectedAmount does not end the search; the first
                // side that gives at least the expected amount returns that amount.
                if (pulled >= expectedAmount) return pulled;
            }
            long pulled = tryPullFromHandler(level, pos, null, chem, expectedAmount);
            if (pulled >= expectedAmount) return pulled;
        }
        return 0;
    }

    private static long tryPullFromHandler(Level level, BlockPos pos, @Nullable Direction face,
                                             ChemicalStack chem, long expectedAmount) {
        IChemicalHandler handler = level.getCapability(Capabilities.CHEMICAL.block(), pos, face);
        if (handler == null) return 0;
        // Scans the tanks in index order and skips empty ones. It extracts exactly expectedAmount
        // from the first tank that holds this chemical with at least that much, and the extraction
        // is real, not simulated.
        for (int tank = 0; tank < handler.getChemicalTanks(); tank++) {
            ChemicalStack inTank = handler.getChemicalInTank(tank);
            if (inTank.isEmpty()) continue;
            if (inTank.is(chem.getChemical()) && inTank.getAmount() >= expectedAmount) {
                ChemicalStack extracted = handler.extractChemical(tank, expectedAmount, mekanism.api.Action.EXECUTE);
                if (!extracted.isEmpty()) return extracted.getAmount();
            }
        }
        return 0;
    }

    /**
     * Check a machine's chemical tanks for the expected amount of a specific chemical.
     * Checks all sides of each machine.
     */
    public static boolean isChemicalOutputReady(Level level, List<BlockPos> machinePositions,
                                                 CompoundTag chemTag, long expectedAmount) {
        ChemicalStack chem = MekanismJeiHelper.fromNbt(chemTag);
        if (chem == null || chem.isEmpty()) return false;

        for (BlockPos pos : machinePositions) {
            // Reads the tanks without extracting anything, so it can be polled before a pull; only
            // the six faces are queried, not the null side.
            for (Direction face : Direction.values()) {
                IChemicalHandler handler = level.getCapability(Capabilities.CHEMICAL.block(), pos, face);
                if (handler != null) {
                    for (int tank = 0; tank < handler.getChemicalTanks(); tank++) {
                        ChemicalStack inTank = handler.getChemicalInTank(tank);
                        if (!inTank.isEmpty() && inTank.is(chem.getChemical())
                                && inTank.getAmount() >= expectedAmount) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}

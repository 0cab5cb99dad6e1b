package net.solvetro.greatstorage.compat.mekanism;

import java.util.List;

import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalExternalStorageProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Helper class for adding Mekanism chemical providers to the storage system.
 */
public class MekanismExternalStorageHelper {

    /**
     * Add a chemical storage provider for the given position if a Mekanism chemical handler exists.
     */
    public static void addChemicalProvider(List<IStorageProvider<?>> providers, Level level, BlockPos targetPos, Direction fromFace) {
        IChemicalHandler handler = level.getCapability(Capabilities.CHEMICAL.block(), targetPos, fromFace);
        if (handler != null) {
            providers.add(new ChemicalExternalStorageProvider(
                () -> level.getCapability(Capabilities.CHEMICAL.block(), targetPos, fromFace)
            ));
        }
    }
}

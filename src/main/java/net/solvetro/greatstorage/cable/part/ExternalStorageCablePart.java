/*
 * Exposes the block this cable face points at to the network as storage, adding one provider each
 * for an item handler, a fluid handler and, when Mekanism is loaded, chemicals. It keeps no state
 * of its own, so save and load do nothing and only a flat energy cost from config is reported.
 */
package net.solvetro.greatstorage.cable.part;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.compat.mekanism.MekanismExternalStorageHelper;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.storage.ExternalStorageProvider;
import net.solvetro.greatstorage.storage.FluidExternalStorageProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public class ExternalStorageCablePart implements ICablePart {

    @Override
    public CablePartType getType() {
        return CablePartType.EXTERNAL_STORAGE;
    }

    @Override
    public int getEnergyUsage() {
        return GreatStorageConfig.externalStoragePartEnergy.get();
    }

    @Override
    public Collection<IStorageProvider<?>> getStorageProviders(Level level, BlockPos cablePos, Direction face) {
        // A null level or the client side gives an empty list, so providers are only built on the
        // server.
        if (level == null || level.isClientSide()) return Collections.emptyList();

        BlockPos targetPos = cablePos.relative(face);
        Direction fromFace = face.getOpposite();

        List<IStorageProvider<?>> providers = new ArrayList<>();

        // The capability is checked once here only to decide whether to add a provider; the
        // supplier looks it up again on each call rather than holding the handler found now.
        if (level.getCapability(Capabilities.ItemHandler.BLOCK, targetPos, fromFace) != null) {
            providers.add(new ExternalStorageProvider(
                    () -> (IItemHandler) level.getCapability(Capabilities.ItemHandler.BLOCK, targetPos, fromFace)
            ));
        }

        if (level.getCapability(Capabilities.FluidHandler.BLOCK, targetPos, fromFace) != null) {
            providers.add(new FluidExternalStorageProvider(
                    () -> (IFluidHandler) level.getCapability(Capabilities.FluidHandler.BLOCK, targetPos, fromFace)
            ));
        }

        // Check for Mekanism chemical handlers
        if (ModList.get().isLoaded("mekanism")) {
            // The helper appends a chemical provider to the same list when the neighbour offers
            // one.
            MekanismExternalStorageHelper.addChemicalProvider(providers, level, targetPos, fromFace);
        }

        return providers;
    }

    /**
     * There is nothing to write, since the part holds no fields.
     */
    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
    }

    @Override
    public Item getDropItem() {
        return GreatStorageModItems.EXTERNAL_STORAGE_PART.get();
    }
}

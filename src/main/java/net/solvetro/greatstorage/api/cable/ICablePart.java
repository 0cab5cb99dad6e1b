package net.solvetro.greatstorage.api.cable;

import java.util.Collection;
import java.util.Collections;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public interface ICablePart {

    CablePartType getType();

    int getEnergyUsage();

    default Collection<IStorageProvider<?>> getStorageProviders(Level level, BlockPos cablePos, Direction side) {
        return Collections.emptyList();
    }

    default void tick(INetwork network, Level level, BlockPos cablePos, Direction side) {}

    void save(CompoundTag tag, HolderLookup.Provider registries);

    void load(CompoundTag tag, HolderLookup.Provider registries);

    Item getDropItem();

    default void dropContents(Level level, BlockPos pos) {}

    default void onNetworkLost(Level level, BlockPos cablePos, Direction side) {}

    /**
     * Create a MenuProvider for opening this part's GUI.
     * Default implementation returns null (no GUI available).
     */
    default MenuProvider createMenuProvider(CableBlockEntity cable, Direction side) {
        return null;
    }

    /**
     * Write the extra data needed to open this part's menu.
     * Default writes the block pos and the cable side face.
     */
    default void writeOpenData(RegistryFriendlyByteBuf buf, BlockPos cablePos, Direction side) {
        buf.writeBlockPos(cablePos);
        buf.writeEnum(side);
    }
}

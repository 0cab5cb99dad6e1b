package net.solvetro.greatstorage.api.network;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Represents a node in the grid network. Every machine or component that is part of the network
 * implements this interface.
 */
public interface INetworkNode {

    /** The position of this node in the world */
    BlockPos getNodePos();

    /** The level this node is in */
    Level getNodeLevel();

    /** Get the network this node is currently part of, or null if not connected */
    @Nullable
    INetwork getNetwork();

    /** Set the network this node belongs to */
    void setNetwork(@Nullable INetwork network);

    /** Energy consumption per tick by this node when operating */
    int getEnergyUsage();

    /** Called every network tick for this node */
    default void onNetworkTick() {}

    /** Called when network state changes (e.g. activation/deactivation) */
    default void onNetworkStateChanged(boolean active) {}

    /** Whether this node conducts the network connection. */
    default boolean canConduct() {
        return true;
    }
}

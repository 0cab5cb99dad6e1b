package net.solvetro.greatstorage.api.network;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.ICraftingComponent;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * Represents a grid network. Contains all connected nodes, storage, energy, and crafting components.
 */
public interface INetwork {

    /** Unique network ID */
    UUID getId();

    /** Position of the controller that created this network */
    BlockPos getControllerPos();

    /** Whether the network is currently active */
    boolean isActive();

    /** Current operational state */
    NetworkState getState();

    /** Network item storage component */
    INetworkStorageComponent getStorage();

    /** Network energy component */
    INetworkEnergyComponent getEnergy();

    /** Network crafting component */
    ICraftingComponent getCrafting();

    /** All nodes in this network */
    Collection<INetworkNode> getNodes();

    /** Trigger rebuild of the network graph (e.g. after block changes) */
    void rebuildGraph();

    /** Called every tick to update network state */
    void tick();

    /** Get the UUID of the network owner, or null if there is none */
    @Nullable
    UUID getOwnerUUID();

    /** Get security permissions for a specific player */
    SecurityPermissions getPermissions(Player player);
}

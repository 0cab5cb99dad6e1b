/*
 * Makes a block into a node of the storage network and exposes an item handler that is built
 * around this node. When it loads on the server without a network, it looks for the first
 * neighbouring node that has one and passes that network to NetworkManager.splitNetwork. The
 * removing flag freezes the network reference once removal starts, so that setRemoved can still
 * hand this node to the network's removeNode.
 */
package net.solvetro.greatstorage.compat.create.block;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.compat.create.CreateCompat;
import net.solvetro.greatstorage.compat.create.NetworkItemHandler;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class SchematicInterfaceBlockEntity extends BlockEntity implements INetworkNode {

    /**
     * Stays null until something calls setNetwork; onLoad only searches neighbours while it is
     * null.
     */
    @Nullable
    private INetwork network;
    /**
     * Once true it never resets, and every later setNetwork call is ignored.
     */
    private boolean removing = false;
    private final NetworkItemHandler itemHandler = new NetworkItemHandler(this);

    public SchematicInterfaceBlockEntity(BlockPos pos, BlockState state) {
        super(CreateCompat.SCHEMATIC_INTERFACE_BE.get(), pos, state);
    }

    public IItemHandler getItemHandler() {
        return this.itemHandler;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server searches, and a node that already has a network skips the search.
        if (this.level == null || this.level.isClientSide || this.network != null) return;
        for (Direction dir : Direction.values()) {
            BlockEntity neighbor = this.level.getBlockEntity(this.worldPosition.relative(dir));
            // Directions are tried in Direction.values() order, and only the first neighbour that
            // has a network is used.
            if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                NetworkManager.get().splitNetwork(this.level, node.getNetwork());
                return;
            }
        }
    }

    @Override
    public BlockPos getNodePos() {
        return this.worldPosition;
    }

    @Override
    public Level getNodeLevel() {
        return this.level;
    }

    @Nullable
    @Override
    public INetwork getNetwork() {
        return this.network;
    }

    @Override
    public void setNetwork(@Nullable INetwork network) {
        // Ignoring updates during removal keeps the reference that setRemoved needs for
        // removeNode.
        if (!this.removing) {
            this.network = network;
        }
    }

    @Override
    public int getEnergyUsage() {
        // Read from config on every call, not cached.
        return GreatStorageConfig.schematicInterfaceEnergy.get();
    }

    @Override
    public void setRemoved() {
        // Set before removeNode runs, so any setNetwork call made during removeNode leaves the
        // field unchanged.
        this.removing = true;
        if (this.network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    /**
     * Lets a caller freeze the network reference before setRemoved runs.
     */
    public void markRemoving() {
        this.removing = true;
    }
}

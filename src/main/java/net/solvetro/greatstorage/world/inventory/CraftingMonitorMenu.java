/*
 * Provides a menu for a crafting monitor block with no item slots; it pushes the network's active
 * crafting jobs to the viewing player. On the server, broadcastChanges builds a packet every tenth
 * call with one entry per active job and sends it to that player. An empty list is sent when the
 * network is missing or inactive. The client constructor ignores its buffer and passes a null
 * block entity, so validity checks, syncing and cancelJob do nothing there.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.CraftingJob;
import net.solvetro.greatstorage.api.crafting.ICraftingComponent;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.CraftingMonitorBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.network.packet.CraftingMonitorUpdatePacket;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class CraftingMonitorMenu extends AbstractContainerMenu {

    @Nullable
    private final CraftingMonitorBlockEntity be;
    @Nullable
    private final ServerPlayer serverPlayer;
    private int syncTick = 0;

    public CraftingMonitorMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The buffer is not read.
        this(containerId, playerInv, (CraftingMonitorBlockEntity) null);
    }

    public CraftingMonitorMenu(int containerId, Inventory playerInv, @Nullable CraftingMonitorBlockEntity be) {
        super(GreatStorageModMenus.CRAFTING_MONITOR.get(), containerId);
        this.be = be;
        // Only a server-side player is kept, and packets go to that player alone.
        this.serverPlayer = playerInv.player instanceof ServerPlayer sp ? sp : null;
        // No item slots — this monitor has no upgrade slots or player inventory
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        if (be == null) return true;
        if (be.isRemoved()) return false;
        INetwork network = be.getNetwork();
        return network == null || network.getPermissions(player).blocks();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (serverPlayer == null || be == null) return;
        // The pre-increment means calls 10, 20, 30 and so on send a packet.
        if (++syncTick % 10 != 0) return;

        INetwork network = be.getNetwork();
        List<CraftingMonitorUpdatePacket.JobEntry> entries = new ArrayList<>();

        // A missing or inactive network still sends a packet, with an empty list, which clears the
        // jobs shown on the client.
        if (network != null && network.isActive()) {
            ICraftingComponent crafting = network.getCrafting();
            List<CraftingJob> activeJobs = crafting.getActiveJobs();
            for (CraftingJob job : activeJobs) {
                // Each entry carries the job id, a copy of the pattern output, completed and total
                // crafts, and the state as an ordinal, so the client's decoding depends on the
                // enum's declaration order.
                entries.add(new CraftingMonitorUpdatePacket.JobEntry(
                        job.getId(),
                        job.getPattern().getOutput().copy(),
                        job.getCompletedCrafts(),
                        job.getCraftCount(),
                        job.getState().ordinal()
                ));
            }
        }

        PacketDistributor.sendToPlayer(serverPlayer, new CraftingMonitorUpdatePacket(entries));
    }

    /**
     * This does nothing without a block entity, or when the network is absent or inactive.
     */
    public void cancelJob(UUID jobId) {
        if (be == null) return;
        INetwork network = be.getNetwork();
        if (network != null && network.isActive()) {
            network.getCrafting().cancelJob(jobId);
        }
    }
}

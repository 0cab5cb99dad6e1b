/*
 * Collects statistics for one network and packs them into a NetworkStatsSnapshot. Energy input is
 * summed by trackEnergyReceived. Every 20 calls to recordTick, the stored energy goes into a
 * 300-slot ring buffer (6000 ticks of history) and the summed input becomes a per-tick average.
 * buildSnapshot counts nodes by block entity type and sums used and capacity per storage channel
 * id. It also unrolls the ring buffer oldest first and adds the current energy and crafting
 * figures. The counters are plain ints with no synchronization, so all calls are expected on one
 * thread.
 */
package net.solvetro.greatstorage.network;

import java.util.ArrayList;
import java.util.List;

import net.solvetro.greatstorage.api.crafting.ICraftingComponent;
import net.solvetro.greatstorage.api.network.INetworkEnergyComponent;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.network.NetworkStatsSnapshot;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.IStorageProviderSource;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.CraftingCPUBlockEntity;
import net.solvetro.greatstorage.block.entity.CraftingTerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.CreativeControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.FluidTerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.PatternProviderBlockEntity;
import net.solvetro.greatstorage.block.entity.TerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;

public class NetworkStatsTracker {

    /**
     * Number of samples kept; at one sample per 20 ticks this covers 6000 ticks.
     */
    private static final int HISTORY_SIZE = 300;
    private static final int SAMPLE_INTERVAL = 20;

    private final Network network;
    private final int[] energyHistory = new int[HISTORY_SIZE];
    /**
     * Slot the next sample goes into; historyCount counts the filled slots and stops at
     * HISTORY_SIZE.
     */
    private int historyWriteIndex = 0;
    private int historyCount = 0;
    /**
     * Energy received since the last sample; reset to zero each time a sample is taken.
     */
    private int energyReceivedAccum = 0;
    /**
     * Average energy per tick over the last completed interval, e.g. 2000 received across 20 ticks
     * gives 100.
     */
    private int lastEnergyProduction = 0;
    private int tickCounter = 0;

    public NetworkStatsTracker(Network network) {
        this.network = network;
    }

    /** Adds incoming energy to the current sample. */
    public void trackEnergyReceived(int amount) {
        this.energyReceivedAccum += amount;
    }

    /** Called once per tick. Samples energy every SAMPLE_INTERVAL ticks. */
    public void recordTick() {
        tickCounter++;
        // With SAMPLE_INTERVAL 20, the sample is taken on every 20th call, after which the counter
        // restarts at zero.
        if (tickCounter >= SAMPLE_INTERVAL) {
            tickCounter = 0;
            int stored = this.network.getEnergy().getStored();
            energyHistory[historyWriteIndex] = stored;
            historyWriteIndex = (historyWriteIndex + 1) % HISTORY_SIZE;
            if (historyCount < HISTORY_SIZE) historyCount++;
            // Integer division truncates, so 30 received in an interval reports 1 per tick.
            lastEnergyProduction = energyReceivedAccum / SAMPLE_INTERVAL;
            energyReceivedAccum = 0;
        }
    }

    /** Builds a full snapshot of the network's statistics. */
    public NetworkStatsSnapshot buildSnapshot() {
        INetworkEnergyComponent energy = this.network.getEnergy();
        ICraftingComponent crafting = this.network.getCrafting();

        // Each node adds one to totalNodes and to at most one category, chosen by the first type
        // that matches; controllers of either kind count only in totalNodes.
        int totalNodes = 0, cables = 0, drives = 0, terminals = 0, cpus = 0, providers = 0, other = 0;
        long itemsUsed = 0, itemsCap = 0, fluidsUsed = 0, fluidsCap = 0;
        long chemicalsUsed = 0, chemicalsCap = 0, sourceUsed = 0, sourceCap = 0;

        // Copy the nodes before iterating to avoid ConcurrentModificationException
        List<INetworkNode> nodeSnapshot = new ArrayList<>(this.network.getNodes());
        for (INetworkNode node : nodeSnapshot) {
            totalNodes++;
            if (node instanceof CableBlockEntity) {
                cables++;
            } else if (node instanceof UniversalDriveBlockEntity) {
                drives++;
            } else if (node instanceof TerminalBlockEntity
                    || node instanceof CraftingTerminalBlockEntity
                    || node instanceof FluidTerminalBlockEntity) {
                terminals++;
            } else if (node instanceof CraftingCPUBlockEntity) {
                cpus++;
            } else if (node instanceof PatternProviderBlockEntity) {
                providers++;
            } else if (!(node instanceof ControllerBlockEntity) && !(node instanceof CreativeControllerBlockEntity)) {
                other++;
            }

            // Storage is summed for any node that provides it, whatever category it was counted in
            // above.
            if (node instanceof IStorageProviderSource source) {
                for (IStorageProvider<?> p : source.getStorageProviders()) {
                    long cap = p.getCapacity();
                    long used = p.getUsed();
                    // Providers whose channel id matches none of the four cases add nothing to the
                    // totals.
                    switch (p.getChannel().getId().toString()) {
                        case "great_storage:item" -> { itemsUsed += used; itemsCap += cap; }
                        case "great_storage:fluid" -> { fluidsUsed += used; fluidsCap += cap; }
                        case "great_storage:chemical" -> { chemicalsUsed += used; chemicalsCap += cap; }
                        case "great_storage:source" -> { sourceUsed += used; sourceCap += cap; }
                    }
                }
            }
        }

        int[] history = new int[historyCount];
        if (historyCount > 0) {
            // Until the buffer fills, the oldest sample is at slot 0. After that, the oldest is at
            // historyWriteIndex, the next slot to be overwritten. For example, after 302 samples
            // the write index is 2, so history[0] is slot 2 and history[299] is slot 1.
            int readStart = historyCount < HISTORY_SIZE ? 0 : historyWriteIndex;
            for (int i = 0; i < historyCount; i++) {
                history[i] = energyHistory[(readStart + i) % HISTORY_SIZE];
            }
        }

        // Stored energy and capacity are read now, so they can be up to 19 ticks newer than the
        // last history sample.
        return new NetworkStatsSnapshot(
                energy.getStored(), energy.getCapacity(),
                energy.getTotalConsumption(), lastEnergyProduction,
                itemsUsed, itemsCap,
                fluidsUsed, fluidsCap,
                chemicalsUsed, chemicalsCap,
                sourceUsed, sourceCap,
                totalNodes, cables, drives, terminals, cpus, providers, other,
                crafting.getActiveJobs().size(),
                crafting.getPatterns().size(),
                history
        );
    }
}

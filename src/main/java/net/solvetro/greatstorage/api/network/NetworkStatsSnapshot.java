/*
 * Bundles one reading of a network's statistics into an immutable record: energy figures as ints,
 * used and capacity amounts per resource kind as longs, node counts split by kind, activity
 * counts, and an int array of past energy values for a graph.
 */
package net.solvetro.greatstorage.api.network;

/**
 * Read-only snapshot of network statistics/metrics.
 */
public record NetworkStatsSnapshot(
        // Energy stats
        int energyStored,
        int energyCapacity,
        int energyConsumption,
        int energyProduction,
        // Storage stats (item/fluid/chemical/source breakdown)
        long itemsUsed,
        long itemsCapacity,
        long fluidsUsed,
        long fluidsCapacity,
        long chemicalsUsed,
        long chemicalsCapacity,
        long sourceUsed,
        long sourceCapacity,
        // Node counts
        int totalNodes,
        int cableCount,
        int driveCount,
        int terminalCount,
        int cpuCount,
        int providerCount,
        int otherCount,
        // Activity
        int activeJobs,
        int registeredPatterns,
        // Energy history for graph
        int[] energyHistory
) {
    /**
     * Shared all-zero snapshot whose energyHistory is a zero-length array rather than null, so a
     * history loop over it simply runs zero times.
     */
    public static final NetworkStatsSnapshot EMPTY = new NetworkStatsSnapshot(0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0,
        new int[0]);
}

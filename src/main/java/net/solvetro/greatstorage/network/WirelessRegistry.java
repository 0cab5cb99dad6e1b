/*
 * Static registry of wireless endpoint positions, held in three concurrent maps keyed first by
 * dimension and then by block position. Network transmitters store a range. Receivers store the
 * position of the transmitter they are paired with. Standalone wireless transmitters store a
 * network id, a range and a cross-dimension flag. NetworkManager uses the receiver pairings to hop
 * from a transmitter to its receivers while forming a network, and findNearestOnNetwork picks a
 * standalone transmitter for a player's position. Entries stay until they are unregistered or
 * until clearLevel drops a whole dimension.
 */
package net.solvetro.greatstorage.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class WirelessRegistry {

    // Network TX positions per dimension with their range.
    private static final Map<ResourceKey<Level>, Map<BlockPos, Integer>> NETWORK_TX = new ConcurrentHashMap<>();

    // Network RX positions and their paired TX position.
    private static final Map<ResourceKey<Level>, Map<BlockPos, BlockPos>> NETWORK_RX = new ConcurrentHashMap<>();

    // Standalone Wireless TX positions keyed by dimension.
    private static final Map<ResourceKey<Level>, Map<BlockPos, WirelessTxEntry>> WIRELESS_TX = new ConcurrentHashMap<>();

    /**
     * Data held for each standalone wireless transmitter position.
     */
    public record WirelessTxEntry(UUID networkId, int range, boolean crossDimension) {}

    private WirelessRegistry() {}

    // --- NetworkTransmitter registration ---

    public static void registerNetworkTx(Level level, BlockPos pos, int range) {
        // The inner map is created on the first registration in a dimension; registering the same
        // position again overwrites its range.
        NETWORK_TX.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>())
                .put(pos.immutable(), range);
    }

    /**
     * Emptied inner maps are kept until clearLevel removes the dimension.
     */
    public static void unregisterNetworkTx(Level level, BlockPos pos) {
        var map = NETWORK_TX.get(level.dimension());
        if (map != null) map.remove(pos);
    }

    // --- NetworkReceiver registration (on the RX node) ---

    public static List<BlockPos> getReceiversInRange(Level level, BlockPos txPos, int range) {
        // Return all RX positions in this dimension that are paired with txPos.
        // The range is not checked here.
        var rxMap = NETWORK_RX.get(level.dimension());
        if (rxMap == null || rxMap.isEmpty()) return List.of();
        // A fresh list each call; pairing is matched by position equality, so any transmitter
        // later placed at a paired position inherits those receivers.
        List<BlockPos> result = new java.util.ArrayList<>();
        for (var e : rxMap.entrySet()) {
            if (txPos.equals(e.getValue())) result.add(e.getKey());
        }
        return result;
    }


    public static void registerNetworkRx(Level level, BlockPos rxPos, @Nullable BlockPos linkedTxPos) {
        // A null pairing means unpaired, and the receiver's entry is removed instead of storing
        // null.
        if (linkedTxPos == null) {
            unregisterNetworkRx(level, rxPos);
            return;
        }
        NETWORK_RX.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>())
                .put(rxPos.immutable(), linkedTxPos.immutable());
    }

    public static void unregisterNetworkRx(Level level, BlockPos rxPos) {
        var map = NETWORK_RX.get(level.dimension());
        if (map != null) map.remove(rxPos);
    }

    public static void updateLinkedTx(Level level, BlockPos rxPos, @Nullable BlockPos linkedTxPos) {
        // Same as registerNetworkRx, including removal when the position is null.
        registerNetworkRx(level, rxPos, linkedTxPos);
    }

    // --- WirelessTransmitter registration ---

    public static void registerWirelessTx(Level level, BlockPos pos, UUID networkId, int range) {
        // Defaults to a transmitter that is not reachable from other dimensions.
        registerWirelessTx(level, pos, networkId, range, false);
    }

    public static void registerWirelessTx(Level level, BlockPos pos, UUID networkId, int range, boolean crossDimension) {
        WIRELESS_TX.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>())
                .put(pos.immutable(), new WirelessTxEntry(networkId, range, crossDimension));
    }

    public static void unregisterWirelessTx(Level level, BlockPos pos) {
        var map = WIRELESS_TX.get(level.dimension());
        if (map != null) map.remove(pos);
    }

    public static Optional<Map.Entry<BlockPos, WirelessTxEntry>> findNearestOnNetwork(
            Level level, BlockPos playerPos, UUID networkId) {
        // 1) Search same dimension with range check
        var sameDim = WIRELESS_TX.get(level.dimension());
        Map.Entry<BlockPos, WirelessTxEntry> best = null;
        double bestDist = Double.MAX_VALUE;
        if (sameDim != null) {
            for (var e : sameDim.entrySet()) {
                // Only entries of the requested network are considered.
                if (!networkId.equals(e.getValue().networkId())) continue;
                int r = e.getValue().range();
                double d = playerPos.distSqr(e.getKey());
                // Integer.MAX_VALUE means unlimited range; the square is computed in double so a
                // large range does not overflow int, e.g. range 64 gives 4096, and a player 60
                // blocks away along one axis (3600) is in range.
                boolean inRange = r == Integer.MAX_VALUE || d <= (double) r * r;
                // The comparison is strict, so on equal distances the entry met first in iteration
                // keeps the place.
                if (inRange && d < bestDist) { bestDist = d; best = e; }
            }
        }
        if (best != null) return Optional.of(best);

        // 2) Search all dimensions for cross-dimension entries (no range check)
        for (var map : WIRELESS_TX.values()) {
            for (var e : map.entrySet()) {
                if (e.getValue().crossDimension() && networkId.equals(e.getValue().networkId())) {
                    return Optional.of(e);
                }
            }
        }
        return Optional.empty();
    }

    public static void clearLevel(ResourceKey<Level> dimension) {
        // All three maps are cleared for the dimension together, so no receiver pairing outlives
        // its transmitters' entries there.
        NETWORK_TX.remove(dimension);
        NETWORK_RX.remove(dimension);
        WIRELESS_TX.remove(dimension);
    }
}

package net.solvetro.greatstorage.api.network;

/**
 * Represents the operational state of a grid network.
 */
public enum NetworkState {
    /** Network is fully operational */
    ACTIVE,
    /** Network is running but low on energy */
    LOW_POWER,
    /** Network is not operating */
    INACTIVE
}

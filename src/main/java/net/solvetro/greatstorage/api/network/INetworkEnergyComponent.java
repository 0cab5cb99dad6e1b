package net.solvetro.greatstorage.api.network;

/**
 * Manages the network's energy state. Tracks energy consumption and capacity.
 */
public interface INetworkEnergyComponent {

    /** Current stored energy */
    int getStored();

    /** Maximum energy capacity */
    int getCapacity();

    /** Total power consumption per tick */
    int getTotalConsumption();

    /** Check if the network has enough energy for the given amount */
    boolean canUse(int amount);

    /** Consume energy from the network */
    void use(int amount);
}

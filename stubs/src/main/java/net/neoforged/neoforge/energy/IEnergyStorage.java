// Stand-in for NeoForge's net.neoforged.neoforge.energy.IEnergyStorage: FE energy storage access.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Returns the energy that was (or would be) accepted. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Returns the energy that was (or would be) taken out. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}

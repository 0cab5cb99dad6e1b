package net.solvetro.greatstorage.compat.mekanism.storage;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

/**
 * Key wrapping a Mekanism Chemical for storage channel aggregation.
 * Wraps the actual registry entry for identity comparison.
 */
public record ChemicalStorageKey(Chemical chemical) {

    public static ChemicalStorageKey of(ChemicalStack stack) {
        return new ChemicalStorageKey(stack.getChemical());
    }

    public ChemicalStack toStack(long amount) {
        return new ChemicalStack(this.chemical, amount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChemicalStorageKey other)) return false;
        return this.chemical == other.chemical;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.chemical);
    }

}

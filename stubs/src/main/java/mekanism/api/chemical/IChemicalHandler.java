// Stand-in for the Mekanism API: IChemicalHandler, a block's chemical tanks as exposed by capability.
package mekanism.api.chemical;

import mekanism.api.Action;

public interface IChemicalHandler {

    int getChemicalTanks();

    ChemicalStack getChemicalInTank(int tank);

    long getChemicalTankCapacity(int tank);

    // Returns what did not fit.
    ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action);

    // Returns what was (or would be) taken out.
    ChemicalStack extractChemical(int tank, long amount, Action action);

    // Fills tanks already holding this chemical first, then empty tanks; returns what did not fit.
    default ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        ChemicalStack remainder = stack;
        for (int pass = 0; pass < 2; pass++) {
            for (int tank = 0; tank < getChemicalTanks(); tank++) {
                if (remainder.isEmpty()) {
                    return ChemicalStack.EMPTY;
                }
                ChemicalStack inTank = getChemicalInTank(tank);
                boolean fits = pass == 0 ? !inTank.isEmpty() && inTank.is(remainder.getChemical()) : inTank.isEmpty();
                if (fits) {
                    remainder = insertChemical(tank, remainder, action);
                }
            }
        }
        return remainder;
    }
}

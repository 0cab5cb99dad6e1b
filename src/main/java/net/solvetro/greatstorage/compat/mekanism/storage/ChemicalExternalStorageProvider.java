/*
 * Adapts a Mekanism chemical handler, such as a block's tanks, into a chemical storage provider.
 * The handler is fetched from the supplier on every call, and a null handler makes each operation
 * report zero or nothing stored. Tanks holding the same chemical are matched through
 * ChemicalStorageKey, and every sum is clamped so it cannot wrap past Long.MAX_VALUE.
 */
package net.solvetro.greatstorage.compat.mekanism.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.StorageStack;

public class ChemicalExternalStorageProvider implements IStorageProvider<ChemicalStack> {

    private final Supplier<IChemicalHandler> handlerSupplier;

    public ChemicalExternalStorageProvider(Supplier<IChemicalHandler> handlerSupplier) {
        this.handlerSupplier = handlerSupplier;
    }

    @Override
    public IStorageChannel<ChemicalStack> getChannel() {
        return ChemicalStorageChannel.INSTANCE;
    }

    @Override
    public long insert(ChemicalStack resource, long count, Action action) {
        IChemicalHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        // The handler returns what it could not accept. Requesting 1000 with 300 left over reports
        // 700 inserted.
        ChemicalStack toInsert = resource.copyWithAmount(count);
        ChemicalStack remainder = handler.insertChemical(
            toInsert,
            action == Action.SIMULATE ? mekanism.api.Action.SIMULATE : mekanism.api.Action.EXECUTE
        );
        return count - remainder.getAmount();
    }

    @Override
    public long extract(ChemicalStack resource, long count, Action action) {
        IChemicalHandler handler = handlerSupplier.get();
        if (handler == null) return 0;

        ChemicalStorageKey targetKey = ChemicalStorageKey.of(resource);
        // A simulated extract only sums the matching tanks without calling the handler's extract.
        // For example, tanks of 400 and 500 give min(count, 900).
        if (action == Action.SIMULATE) {
            long available = 0;
            for (int i = 0; i < handler.getChemicalTanks(); i++) {
                ChemicalStack inTank = handler.getChemicalInTank(i);
                if (!inTank.isEmpty() && targetKey.equals(ChemicalStorageKey.of(inTank))) {
                    available = saturatingAdd(available, inTank.getAmount());
                }
            }
            return Math.min(count, available);
        }

        long remaining = count;
        for (int i = 0; i < handler.getChemicalTanks(); i++) {
            ChemicalStack inTank = handler.getChemicalInTank(i);
            if (!inTank.isEmpty() && targetKey.equals(ChemicalStorageKey.of(inTank))) {
                // Each matching tank is asked only for what is still outstanding, so the total
                // taken never exceeds count.
                ChemicalStack extracted = handler.extractChemical(i, remaining, mekanism.api.Action.EXECUTE);
                if (!extracted.isEmpty()) {
                    remaining -= extracted.getAmount();
                    if (remaining <= 0) break;
                }
            }
        }
        return count - remaining;
    }

    @Override
    public Collection<StorageStack<ChemicalStack>> getStored() {
        IChemicalHandler handler = handlerSupplier.get();
        if (handler == null) return Collections.emptyList();

        // LinkedHashMap keeps each chemical in the order its first tank appears and merges later
        // tanks into the same entry.
        Map<ChemicalStorageKey, Long> aggregated = new LinkedHashMap<>();
        for (int i = 0; i < handler.getChemicalTanks(); i++) {
            ChemicalStack inTank = handler.getChemicalInTank(i);
            if (!inTank.isEmpty()) {
                ChemicalStorageKey key = ChemicalStorageKey.of(inTank);
                aggregated.merge(key, inTank.getAmount(), ChemicalExternalStorageProvider::saturatingAdd);
            }
        }

        List<StorageStack<ChemicalStack>> result = new ArrayList<>(aggregated.size());
        aggregated.forEach((chemicalKey, amount) ->
            result.add(new StorageStack<>(chemicalKey.toStack(1), amount)));
        return result;
    }

    @Override
    public long getCapacity() {
        IChemicalHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        long total = 0;
        // Counts every tank's capacity, whether or not it is empty.
        for (int i = 0; i < handler.getChemicalTanks(); i++) {
            total = saturatingAdd(total, handler.getChemicalTankCapacity(i));
        }
        return total;
    }

    @Override
    public long getUsed() {
        IChemicalHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        long total = 0;
        for (int i = 0; i < handler.getChemicalTanks(); i++) {
            ChemicalStack inTank = handler.getChemicalInTank(i);
            if (!inTank.isEmpty()) {
                total = saturatingAdd(total, inTank.getAmount());
            }
        }
        return total;
    }

    // Adds two amounts, clamping to Long.MAX_VALUE on overflow
    private static long saturatingAdd(long a, long b) {
        long sum = a + b;
        // Overflow shows as a sum whose sign differs from both inputs: Long.MAX_VALUE plus 1 wraps
        // negative, so both XOR terms are negative and the result clamps to Long.MAX_VALUE.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    @Override
    public int getPriority() {
        // Priority -1 ranks this provider below disk storage at 0.
        return -1;
    }

    @Override
    public int getTypeLimit() {
        IChemicalHandler handler = handlerSupplier.get();
        // Each tank counts as one type slot, so a handler with 3 tanks reports a limit of 3.
        return handler != null ? handler.getChemicalTanks() : 0;
    }
}

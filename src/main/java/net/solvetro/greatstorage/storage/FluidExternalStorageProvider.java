/*
 * Adapts a fluid handler from a supplier as a fluid storage with priority -1. The handler is
 * fetched on every call; when it is null, operations return 0 or an empty list. Inserts and
 * executed extracts go straight to the handler's fill and drain, while simulated extracts and the
 * totals are computed by scanning its tanks. Sums use saturatingAdd, so totals stop at
 * Long.MAX_VALUE.
 */
package net.solvetro.greatstorage.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import net.solvetro.greatstorage.storage.channel.FluidStorageKey;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidExternalStorageProvider implements IStorageProvider<FluidStack> {

    /**
     * Read on each call, so a changed or vanished handler is picked up immediately.
     */
    private final Supplier<IFluidHandler> handlerSupplier;

    public FluidExternalStorageProvider(Supplier<IFluidHandler> handlerSupplier) {
        this.handlerSupplier = handlerSupplier;
    }

    @Override
    public IStorageChannel<FluidStack> getChannel() {
        return FluidStorageChannel.INSTANCE;
    }

    @Override
    public long insert(FluidStack resource, long count, Action action) {
        IFluidHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        // The stack's amount comes from count, capped at Integer.MAX_VALUE, rather than from the
        // amount carried by resource.
        FluidStack toFill = FluidStorageKey.of(resource).toStack((int) Math.min(count, Integer.MAX_VALUE));
        return handler.fill(toFill, action == Action.SIMULATE ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
    }

    @Override
    public long extract(FluidStack resource, long count, Action action) {
        IFluidHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        FluidStorageKey targetKey = FluidStorageKey.of(resource);
        // A simulated extract does not call drain. It totals every tank holding the same fluid key
        // and reports the smaller of that total and count; for example, tanks holding 300 and 500
        // with a request of 1000 report 800.
        if (action == Action.SIMULATE) {
            long available = 0;
            for (int i = 0; i < handler.getTanks(); i++) {
                FluidStack inTank = handler.getFluidInTank(i);
                if (inTank.isEmpty() || !targetKey.equals(FluidStorageKey.of(inTank))) continue;
                available += inTank.getAmount();
            }
            return Math.min(count, available);
        }
        FluidStack toDrain = targetKey.toStack((int) Math.min(count, Integer.MAX_VALUE));
        // The handler decides which tanks to drain; an empty result counts as 0.
        FluidStack result = handler.drain(toDrain, IFluidHandler.FluidAction.EXECUTE);
        return result.isEmpty() ? 0 : result.getAmount();
    }

    @Override
    public Collection<StorageStack<FluidStack>> getStored() {
        IFluidHandler handler = handlerSupplier.get();
        if (handler == null) return Collections.emptyList();
        Map<FluidStorageKey, Long> aggregated = new LinkedHashMap<>();
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack inTank = handler.getFluidInTank(i);
            if (inTank.isEmpty()) continue;
            FluidStorageKey key = FluidStorageKey.of(inTank);
            // Amounts of the same fluid key from several tanks are combined, in the order the
            // fluids first appear.
            aggregated.merge(key, (long) inTank.getAmount(), FluidExternalStorageProvider::saturatingAdd);
        }
        List<StorageStack<FluidStack>> result = new ArrayList<>(aggregated.size());
        // The stored resource is a one-unit stack of the fluid, and the real total travels as the
        // StorageStack count.
        aggregated.forEach((key, count) -> result.add(new StorageStack<>(key.toStack(1), count)));
        return result;
    }

    @Override
    public long getCapacity() {
        IFluidHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        long total = 0;
        for (int i = 0; i < handler.getTanks(); i++) {
            // Adds each tank's capacity without caring which fluid it holds.
            total = saturatingAdd(total, handler.getTankCapacity(i));
        }
        return total;
    }

    @Override
    public long getUsed() {
        IFluidHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        long total = 0;
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack inTank = handler.getFluidInTank(i);
            // Empty tanks are skipped; every other tank adds its amount whatever the fluid.
            if (inTank.isEmpty()) continue;
            total = saturatingAdd(total, inTank.getAmount());
        }
        return total;
    }

    private static long saturatingAdd(long a, long b) {
        // For example, a = Long.MAX_VALUE and b = 1 wrap to Long.MIN_VALUE. Both a ^ sum and b ^
        // sum are then negative, so the check below returns Long.MAX_VALUE instead.
        long sum = a + b;
        // Overflow iff signs match going in and differ going out.
        if (((a ^ sum) & (b ^ sum)) < 0) {
            return Long.MAX_VALUE;
        }
        return sum;
    }

    @Override
    public int getPriority() {
        // Lower than disk storage.
        return -1;
    }

    @Override
    public int getTypeLimit() {
        IFluidHandler handler = handlerSupplier.get();
        // Each tank is counted as one type slot; a null handler offers none.
        return handler != null ? handler.getTanks() : 0;
    }
}

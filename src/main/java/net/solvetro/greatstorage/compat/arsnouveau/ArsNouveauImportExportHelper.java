package net.solvetro.greatstorage.compat.arsnouveau;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.compat.arsnouveau.storage.ISourceStorageProvider;
import net.solvetro.greatstorage.network.Network;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Helpers to transfer source (mana) between an external {@link ISourceCap} capability
 * and the Network's {@link ISourceStorageProvider}.
 */
public class ArsNouveauImportExportHelper {

    /**
     * Import source from an external capability into the network's source storage.
     *
     * @param network   the storage network
     * @param level     the level to look up the capability
     * @param targetPos BlockPos to query for the ISourceCap capability
     * @param fromFace  face to use for capability lookup (for side-specific caps)
     * @param maxAmount max source units to transfer per call
     */
    public static void importSource(INetwork network, Level level, BlockPos targetPos,
                                    Direction fromFace, int maxAmount) {
        ISourceCap sourceCap = level.getCapability(CapabilityRegistry.SOURCE_CAPABILITY, targetPos, fromFace);
        if (sourceCap == null || sourceCap.getSource() <= 0) return;

        if (network instanceof Network net) {
            ISourceStorageProvider provider = net.getAggregatedSourceProvider();
            if (provider == null) return;

            // Limit by what the external source holds
            int available = sourceCap.getSource();
            int toTransfer = Math.min(available, maxAmount);

            // Dry-run: how much can the network accept?
            long accepted = provider.insertSource(toTransfer, true);
            if (accepted <= 0) return;

            // Extract from external source
            int extracted = sourceCap.extractSource((int)accepted, false);
            if (extracted <= 0) return;

            // Commit to network
            provider.insertSource(extracted, false);
        }
    }

    /**
     * Export source from the network's source storage into an external capability.
     *
     * @param network   the storage network
     * @param level     the level to look up the capability
     * @param targetPos BlockPos to query for the ISourceCap capability
     * @param fromFace  face to use for capability lookup
     * @param maxAmount max source units to transfer per call
     */
    public static void exportSource(INetwork network, Level level, BlockPos targetPos,
                                    Direction fromFace, int maxAmount) {
        ISourceCap sourceCap = level.getCapability(CapabilityRegistry.SOURCE_CAPABILITY, targetPos, fromFace);
        if (sourceCap == null) return;

        if (network instanceof Network net) {
            ISourceStorageProvider provider = net.getAggregatedSourceProvider();
            if (provider == null) return;

            // Determine how much the external source can accept
            int space = sourceCap.getSourceCapacity() - sourceCap.getSource();
            if (space <= 0) return;

            int toTransfer = Math.min(space, maxAmount);

            // Dry-run extraction from network
            long available = provider.extractSource(toTransfer, true);
            if (available <= 0) return;

            // Insert into external source
            int received = sourceCap.receiveSource((int)available, false);
            if (received <= 0) return;

            // Commit extraction from network
            provider.extractSource(received, false);
        }
    }
}

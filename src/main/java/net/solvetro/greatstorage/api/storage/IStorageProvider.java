package net.solvetro.greatstorage.api.storage;

import java.util.Collection;

/**
 * Provides storage capability for a specific channel. Implemented by storage blocks.
 */
public interface IStorageProvider<T> {

    /** The resource channel this provider handles */
    IStorageChannel<T> getChannel();

    /** Insert resources into this provider */
    long insert(T resource, long amount, Action action);

    /** Extract resources from this provider */
    long extract(T resource, long amount, Action action);

    /** All currently stored resources */
    Collection<StorageStack<T>> getStored();

    /** Total capacity of this provider (in units) */
    long getCapacity();

    /** Current used capacity */
    long getUsed();

    /** Priority for insert/extract ordering */
    int getPriority();

    /** Maximum number of distinct resource types in this provider. */
    int getTypeLimit();
}

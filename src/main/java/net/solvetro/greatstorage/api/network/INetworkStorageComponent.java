package net.solvetro.greatstorage.api.network;

import java.util.Collection;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.solvetro.greatstorage.api.storage.StorageStack;

/**
 * Handles insert/extract of items, fluids, and chemicals network-wide across all storage
 * providers of the network.
 */
public interface INetworkStorageComponent {

    /** Insert resources into the network. */
    <T> long insert(IStorageChannel<T> channel, T resource, long amount, Action action);

    /** Extract resources from the network. */
    <T> long extract(IStorageChannel<T> channel, T resource, long amount, Action action);

    /** Get all stored resources of the given channel across the entire network */
    <T> Collection<StorageStack<T>> getStored(IStorageChannel<T> channel);

    /** Invalidate internal cache (call when storage nodes are added/removed) */
    void invalidate();
}

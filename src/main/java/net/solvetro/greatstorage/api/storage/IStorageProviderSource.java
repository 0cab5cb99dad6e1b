package net.solvetro.greatstorage.api.storage;

import java.util.Collection;

/**
 * Source that can report its storage providers to the network storage component.
 */
public interface IStorageProviderSource {

    /** Get all storage providers this source can offer */
    Collection<IStorageProvider<?>> getStorageProviders();

    /** Get storage providers filtered by channel */
    default Collection<IStorageProvider<?>> getStorageProviders(IStorageChannel<?> channel) {
        return getStorageProviders().stream()
                .filter(p -> p.getChannel().getId().equals(channel.getId()))
                .toList();
    }
}

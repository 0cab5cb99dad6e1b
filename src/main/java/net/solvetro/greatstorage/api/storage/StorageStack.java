package net.solvetro.greatstorage.api.storage;

/**
 * A stack of a single resource type with a count.
 */
public record StorageStack<T>(T resource, long count) {
    public boolean isEmpty() {
        return count <= 0;
    }

    public StorageStack<T> withCount(long newCount) {
        return new StorageStack<>(resource, newCount);
    }
}

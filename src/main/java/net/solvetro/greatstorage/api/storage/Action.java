package net.solvetro.greatstorage.api.storage;

/**
 * Action type for storage operations.
 */
public enum Action {
    SIMULATE, // Simulate (don't actually modify)
    EXECUTE   // Actually execute
}

/*
 * States a CraftingJob can be in; CraftingJob.isDone treats DONE and FAILED as finished.
 */
package net.solvetro.greatstorage.api.crafting;

public enum CraftingJobState {
    PENDING,
    EXTRACTING,
    PROCESSING,
    INSERTING,
    DONE,
    FAILED
}

/*
 * Lists the kinds of part that ICablePart.getType can report for a part mounted on a cable.
 */
package net.solvetro.greatstorage.api.cable;

public enum CablePartType {
    TERMINAL,
    IMPORTER,
    EXPORTER,
    EXTERNAL_STORAGE,
    CRAFTING_TERMINAL,
    WIRELESS_TRANSMITTER,
    ADVANCED_PROVIDER,
    ENHANCED_PROVIDER,
    ELITE_PROVIDER
}

/*
 * Declares an empty class with no fields or methods.
 */
package net.solvetro.greatstorage.compat.arsnouveau;

public class ArsNouveauClientCompat {
}

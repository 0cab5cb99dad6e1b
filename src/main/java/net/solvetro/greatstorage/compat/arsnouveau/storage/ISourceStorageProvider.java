package net.solvetro.greatstorage.compat.arsnouveau.storage;

/**
 * Generic interface for Source storage.
 * Implemented by SourceDiskStorageProvider (for drive disks).
 */
public interface ISourceStorageProvider {

	long getSourceStored();

	long getSourceCapacity();

	/**
	 * @return the actual amount inserted
	 */
	long insertSource(long amount, boolean simulate);

	/**
	 * @return the actual amount extracted
	 */
	long extractSource(long amount, boolean simulate);
}

// Stand-in for the Ars Nouveau API: ISourceCap, a block's source (mana) store as a capability.
package com.hollingsworth.arsnouveau.api.source;

public interface ISourceCap {

    int getSource();

    int getSourceCapacity();

    int receiveSource(int amount, boolean simulate);

    int extractSource(int amount, boolean simulate);
}

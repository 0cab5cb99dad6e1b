// Stand-in for the Ars Nouveau API: ISourceTile, a block entity that holds source.
package com.hollingsworth.arsnouveau.api.source;

public interface ISourceTile {

    int getTransferRate();

    boolean canAcceptSource();

    int getSource();

    int getMaxSource();

    int setSource(int source);

    int addSource(int source);

    int removeSource(int source);
}

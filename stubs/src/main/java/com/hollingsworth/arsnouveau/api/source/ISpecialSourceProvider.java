// Stand-in for the Ars Nouveau API: ISpecialSourceProvider, a source tile registered with the SourceManager.
package com.hollingsworth.arsnouveau.api.source;

import net.minecraft.core.BlockPos;

public interface ISpecialSourceProvider {

    ISourceTile getSource();

    boolean isValid();

    BlockPos getCurrentPos();
}

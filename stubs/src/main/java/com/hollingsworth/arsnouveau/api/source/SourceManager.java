// Stand-in for the Ars Nouveau API: SourceManager, the per-level list of registered source providers.
package com.hollingsworth.arsnouveau.api.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public class SourceManager {

    public static final SourceManager INSTANCE = new SourceManager();

    private final Map<Level, List<ISpecialSourceProvider>> providers = new WeakHashMap<>();

    public synchronized void addInterface(Level level, ISpecialSourceProvider provider) {
        List<ISpecialSourceProvider> list = providers.computeIfAbsent(level, l -> new ArrayList<>());
        if (!list.contains(provider)) {
            list.add(provider);
        }
    }

    // Host side: the providers of a level that are still valid; invalid ones are dropped.
    public synchronized List<ISpecialSourceProvider> getProviders(Level level) {
        List<ISpecialSourceProvider> list = providers.get(level);
        if (list == null) {
            return List.of();
        }
        list.removeIf(p -> !p.isValid());
        return List.copyOf(list);
    }
}

// Stand-in for the Jade API (host side): keeps block providers by block class and runs them for a looked-at block.
package snownee.jade.api.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.config.IPluginConfig;

public class RecordingClientRegistration implements IWailaClientRegistration {
    private final Map<Class<? extends Block>, List<IBlockComponentProvider>> blockProviders = new LinkedHashMap<>();

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        blockProviders.computeIfAbsent(blockClass, c -> new ArrayList<>()).add(provider);
    }

    public Map<Class<? extends Block>, List<IBlockComponentProvider>> getBlockProviders() {
        return Map.copyOf(blockProviders);
    }

    /** Providers registered for the block's class or any superclass of it. */
    public List<IBlockComponentProvider> getBlockProviders(Block block) {
        List<IBlockComponentProvider> found = new ArrayList<>();
        for (Map.Entry<Class<? extends Block>, List<IBlockComponentProvider>> entry : blockProviders.entrySet()) {
            if (entry.getKey().isInstance(block)) {
                found.addAll(entry.getValue());
            }
        }
        return found;
    }

    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        for (IBlockComponentProvider provider : getBlockProviders(accessor.getBlockState().getBlock())) {
            provider.appendTooltip(tooltip, accessor, config);
        }
    }
}

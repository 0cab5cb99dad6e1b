// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ItemCapability: an item capability and the providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class ItemCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<String, ItemCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();

    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new HashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        // NeoForge keys capabilities by name, type class and context class together, so other
        // classes give a separate capability; this stub keys by name alone and returns the first
        // one made under that name, even if its classes differ.
        return (ItemCapability<T, C>) REGISTRY.computeIfAbsent(name.toString(),
                k -> new ItemCapability<>(name, typeClass, contextClass));
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) {
            return null;
        }
        List<ICapabilityProvider<ItemStack, C, T>> list = providers.get(stack.getItem());
        if (list == null) {
            return null;
        }
        for (ICapabilityProvider<ItemStack, C, T> provider : list) {
            T result = provider.getCapability(stack, context);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    void addProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, i -> new ArrayList<>()).add(provider);
    }
}

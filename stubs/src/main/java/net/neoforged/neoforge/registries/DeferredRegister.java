// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister: collects a mod's entries for one registry
// and puts them into it when the RegisterEvent for that registry is posted on the mod bus.
package net.neoforged.neoforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private static final Set<ResourceKey<? extends Registry<?>>> KEYS_IN_USE = new LinkedHashSet<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    /**
     * Only the Supplier form exists here; NeoForge also accepts a function that receives the
     * entry's ResourceLocation.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot add " + name + " after its registry was filled");
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(ResourceKey.create(registryKey, id));
        if (entries.putIfAbsent(holder, supplier) != null) {
            throw new IllegalArgumentException("Duplicate registration " + id);
        }
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<T> key) {
        return new DeferredHolder<>(key);
    }

    public void register(IEventBus bus) {
        if (attached) {
            throw new IllegalStateException("DeferredRegister for " + registryKey.location() + " is already on a bus");
        }
        attached = true;
        KEYS_IN_USE.add(registryKey);
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) {
            return;
        }
        registered = true;
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            Supplier<? extends T> supplier = entry.getValue();
            event.register(registryKey, entry.getKey().getId(), supplier::get);
        }
        for (DeferredHolder<T, ? extends T> holder : entries.keySet()) {
            holder.get();
        }
    }

    // Host side: the registries some DeferredRegister was put on a bus for, in the order the RegisterEvents should be posted
    // (fluids, blocks, armor materials and items first, since later entries read them while being built).
    public static Set<ResourceKey<? extends Registry<?>>> registryKeysInUse() {
        Set<ResourceKey<? extends Registry<?>>> ordered = new LinkedHashSet<>();
        for (ResourceKey<? extends Registry<?>> first : List.of(Registries.FLUID, Registries.BLOCK,
                Registries.ARMOR_MATERIAL, Registries.ITEM)) {
            if (KEYS_IN_USE.contains(first)) {
                ordered.add(first);
            }
        }
        ordered.addAll(KEYS_IN_USE);
        return ordered;
    }

    /**
     * NeoForge's Blocks returns DeferredBlock holders and adds registerBlock helpers; here it only
     * fixes the registry key and returns plain DeferredHolders.
     */
    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }
    }

    /**
     * NeoForge's Items also offers registerItem, registerSimpleItem and block item helpers; this
     * stub only narrows register to DeferredItem.
     */
    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.register(name, supplier);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<Item> key) {
            return new DeferredItem<>(key);
        }
    }
}

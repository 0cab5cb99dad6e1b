// Stand-in for Minecraft's net.minecraft.core.HolderLookup: access to the registries while saving and loading.
package net.minecraft.core;

import java.util.Optional;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            @SuppressWarnings("unchecked")
            Registry<T> registry = (Registry<T>) BuiltInRegistries.registry((ResourceKey) key);
            return id -> registry.getOptional(id.location()).map(registry::wrapAsHolder);
        }

        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            // Hands the ops back unchanged. Minecraft wraps them in RegistryOps bound to these
            // registries.
            return ops;
        }
    }

    interface RegistryLookup<T> {
        Optional<Holder.Reference<T>> get(ResourceKey<T> key);
    }
}

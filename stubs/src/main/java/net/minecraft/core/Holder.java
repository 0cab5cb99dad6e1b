// Stand-in for Minecraft's net.minecraft.core.Holder: a reference to a registry entry, with its tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean is(TagKey<T> tag) {
        return tag.contains(value());
    }

    @SuppressWarnings("unchecked")
    default Stream<TagKey<T>> tags() {
        return TagKey.tagsOf(value()).stream().map(t -> (TagKey<T>) t);
    }

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    /** A holder of an entry of a built-in registry. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        public Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            // Looks the key up from the value on each call, so an unregistered value in a
            // defaulted registry gets the default id; Minecraft's Reference keeps the key it was
            // bound with.
            return Optional.ofNullable(registry.getKey(value)).map(id -> ResourceKey.create(registry.key(), id));
        }

        public ResourceKey<T> key() {
            return unwrapKey().orElseThrow();
        }
    }
}

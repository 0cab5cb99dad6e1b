// Stand-in for Minecraft's net.minecraft.tags.TagKey: a named tag of a registry; the host binds its members.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Host side: makes the given values members of this tag. */
    @SafeVarargs
    public final TagKey<T> bind(T... values) {
        Set<Object> set = MEMBERS.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet());
        set.addAll(List.of(values));
        return this;
    }

    public boolean contains(Object value) {
        Set<Object> set = MEMBERS.get(this);
        return set != null && set.contains(value);
    }

    /** Every tag that has the given value as a member. */
    public static List<TagKey<?>> tagsOf(Object value) {
        List<TagKey<?>> out = new ArrayList<>();
        MEMBERS.forEach((tag, values) -> {
            if (values.contains(value)) out.add(tag);
        });
        return out;
    }
}

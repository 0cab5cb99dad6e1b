// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: the type of a component an item stack carries.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

/**
 * Converts through NBT functions; Minecraft's type is a registry entry serialized through a Codec.
 */
public final class DataComponentType<T> {
    private final String id;
    private final Function<T, Tag> save;
    private final Function<Tag, T> load;

    public DataComponentType(String id, Function<T, Tag> save, Function<Tag, T> load) {
        this.id = id;
        this.save = save;
        this.load = load;
    }

    public String id() {
        return id;
    }

    public Tag save(T value) {
        return save.apply(value);
    }

    public T load(Tag tag) {
        return load.apply(tag);
    }

    @Override
    public String toString() {
        return id;
    }
}

// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the component types the mod uses.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    /**
     * Holds only custom_data, found through a plain map; Minecraft registers many component types
     * in a registry.
     */
    public static final Map<String, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register(new DataComponentType<>("minecraft:custom_data",
            CustomData::copyTag, tag -> CustomData.of(tag instanceof CompoundTag c ? c : new CompoundTag())));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(DataComponentType<T> type) {
        BY_ID.put(type.id(), type);
        return type;
    }

    public static DataComponentType<?> byId(String id) {
        return BY_ID.get(id);
    }

}

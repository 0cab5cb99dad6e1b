// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: the NBT format of the stand-in codecs.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Object toJava(Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : c.getAllKeys()) map.put(key, toJava(c.get(key)));
            return map;
        }
        if (input instanceof ListTag l) {
            List<Object> list = new ArrayList<>();
            for (Tag t : l) list.add(toJava(t));
            return list;
        }
        if (input instanceof NumericTag n) return n.getAsNumber();
        if (input instanceof StringTag s) return s.getAsString();
        if (input instanceof IntArrayTag a) return a.getAsIntArray().clone();
        if (input instanceof LongArrayTag a) return a.getAsLongArray().clone();
        if (input instanceof ByteArrayTag a) return a.getAsByteArray().clone();
        return input;
    }

    @Override
    public Tag fromJava(Object value) {
        if (value instanceof Map<?, ?> map) {
            CompoundTag c = new CompoundTag();
            map.forEach((k, v) -> c.put(String.valueOf(k), fromJava(v)));
            return c;
        }
        if (value instanceof List<?> list) {
            ListTag l = new ListTag();
            list.forEach(v -> l.add(fromJava(v)));
            return l;
        }
        if (value instanceof Boolean b) return ByteTag.valueOf((byte) (b ? 1 : 0));
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        if (value instanceof Number n) return DoubleTag.valueOf(n.doubleValue());
        if (value instanceof int[] a) return new IntArrayTag(a.clone());
        if (value instanceof long[] a) return new LongArrayTag(a.clone());
        if (value instanceof byte[] a) return new ByteArrayTag(a.clone());
        if (value instanceof Tag t) return t;
        return StringTag.valueOf(String.valueOf(value));
    }
}

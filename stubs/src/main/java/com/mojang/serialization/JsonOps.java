// Stand-in for Mojang DataFixerUpper's JsonOps: the JSON (gson) format of the stand-in codecs.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Converts whole trees between gson elements and plain Java maps, lists and primitives, whereas
 * the library's JsonOps implements DynamicOps's per-value create and get methods.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public Object toJava(JsonElement input) {
        if (input == null || input.isJsonNull()) return null;
        if (input.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            input.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toJava(e.getValue())));
            return map;
        }
        if (input.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            input.getAsJsonArray().forEach(e -> list.add(toJava(e)));
            return list;
        }
        JsonPrimitive p = input.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
    }

    @Override
    public JsonElement fromJava(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Map<?, ?> map) {
            JsonObject o = new JsonObject();
            map.forEach((k, v) -> o.add(String.valueOf(k), fromJava(v)));
            return o;
        }
        if (value instanceof List<?> list) {
            JsonArray a = new JsonArray();
            list.forEach(v -> a.add(fromJava(v)));
            return a;
        }
        if (value instanceof int[] a) return fromJava(java.util.Arrays.stream(a).boxed().toList());
        if (value instanceof long[] a) return fromJava(java.util.Arrays.stream(a).boxed().toList());
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Number n) return new JsonPrimitive(n);
        return new JsonPrimitive(String.valueOf(value));
    }
}

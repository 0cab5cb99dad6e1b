// Stand-in for Mojang DataFixerUpper's DynamicOps: converts one data format to and from a plain Java model
// (Map<String, Object> for records, List<Object>, Number, String, Boolean) that the stand-in codecs work on.
package com.mojang.serialization;

public interface DynamicOps<T> {
    Object toJava(T input);

    T fromJava(Object value);
}

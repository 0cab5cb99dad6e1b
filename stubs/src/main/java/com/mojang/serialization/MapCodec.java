// Stand-in for Mojang DataFixerUpper's MapCodec: encodes a value as fields of a record (a Map of named values).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    /**
     * Works on a plain Java map of named values, whereas the library's MapCodec encodes and
     * decodes through a DynamicOps with a RecordBuilder and a MapLike.
     */
    public abstract DataResult<Map<String, Object>> encodeFields(A value, Map<String, Object> into);

    public abstract DataResult<A> decodeFields(Map<String, Object> fields);

    public static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public DataResult<Map<String, Object>> encodeFields(A value, Map<String, Object> into) {
                return codec.encodeJava(value).map(v -> {
                    into.put(name, v);
                    return into;
                });
            }

            @Override
            public DataResult<A> decodeFields(Map<String, Object> fields) {
                if (!fields.containsKey(name)) return DataResult.error(() -> "No key " + name + " in " + fields.keySet());
                return codec.decodeJava(fields.get(name));
            }
        };
    }

    public static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public DataResult<Map<String, Object>> encodeFields(Optional<A> value, Map<String, Object> into) {
                if (value.isEmpty()) return DataResult.success(into);
                return codec.encodeJava(value.get()).map(v -> {
                    into.put(name, v);
                    return into;
                });
            }

            @Override
            public DataResult<Optional<A>> decodeFields(Map<String, Object> fields) {
                if (!fields.containsKey(name)) return DataResult.success(Optional.empty());
                return codec.decodeJava(fields.get(name)).map(Optional::of);
            }
        };
    }

    public MapCodec<A> orElse(A defaultValue) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<Map<String, Object>> encodeFields(A value, Map<String, Object> into) {
                return self.encodeFields(value, into);
            }

            @Override
            public DataResult<A> decodeFields(Map<String, Object> fields) {
                DataResult<A> r = self.decodeFields(fields);
                return r.isSuccess() ? r : DataResult.success(defaultValue);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<Map<String, Object>> encodeFields(S value, Map<String, Object> into) {
                return self.encodeFields(from.apply(value), into);
            }

            @Override
            public DataResult<S> decodeFields(Map<String, Object> fields) {
                return self.decodeFields(fields).map(to);
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(value -> self.encodeFields(value, new LinkedHashMap<>()).map(m -> m),
                in -> {
                    Map<String, Object> map = Codec.asMap(in);
                    return map != null ? self.decodeFields(map) : DataResult.error(() -> "Not a map: " + in);
                });
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public DataResult<Map<String, Object>> encodeFields(A v, Map<String, Object> into) {
                return DataResult.success(into);
            }

            @Override
            public DataResult<A> decodeFields(Map<String, Object> fields) {
                return DataResult.success(value);
            }
        };
    }
}

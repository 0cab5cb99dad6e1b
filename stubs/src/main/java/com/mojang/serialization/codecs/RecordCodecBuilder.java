// Stand-in for Mojang DataFixerUpper's RecordCodecBuilder: builds a MapCodec for a record from its fields.
package com.mojang.serialization.codecs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    public static <O> com.mojang.serialization.Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    @FunctionalInterface
    public interface Function3<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    @FunctionalInterface
    public interface Function4<A, B, C, D, R> {
        R apply(A a, B b, C c, D d);
    }

    /**
     * Offers group for one to four fields only, whereas the library's Instance.group goes up to
     * sixteen.
     */
    public static final class Instance<O> {
        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) {
            return new P1<>(new RecordCodecBuilder<?, ?>[] {a});
        }

        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            return new P2<>(new RecordCodecBuilder<?, ?>[] {a, b});
        }

        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new P3<>(new RecordCodecBuilder<?, ?>[] {a, b, c});
        }

        public <A, B, C, D> P4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) {
            return new P4<>(new RecordCodecBuilder<?, ?>[] {a, b, c, d});
        }
    }

    private static <O> RecordCodecBuilder<O, O> build(RecordCodecBuilder<?, ?>[] fields, Function<Object[], O> ctor) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public DataResult<Map<String, Object>> encodeFields(O value, Map<String, Object> into) {
                for (RecordCodecBuilder<?, ?> f : fields) {
                    RecordCodecBuilder<O, Object> field = (RecordCodecBuilder<O, Object>) f;
                    DataResult<Map<String, Object>> r = field.codec.encodeFields(field.getter.apply(value), into);
                    if (!r.isSuccess()) return r;
                }
                return DataResult.success(into);
            }

            @Override
            public DataResult<O> decodeFields(Map<String, Object> map) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    DataResult<?> r = fields[i].codec.decodeFields(map);
                    if (!r.isSuccess()) return DataResult.error(() -> r.errorMessage().orElse(""));
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(ctor.apply(values));
            }
        };
        return new RecordCodecBuilder<>(codec, Function.identity());
    }

    public record P1<O, A>(RecordCodecBuilder<?, ?>[] fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<A, O> fn) {
            return build(fields, v -> fn.apply((A) v[0]));
        }
    }

    public record P2<O, A, B>(RecordCodecBuilder<?, ?>[] fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<A, B, O> fn) {
            return build(fields, v -> fn.apply((A) v[0], (B) v[1]));
        }
    }

    public record P3<O, A, B, C>(RecordCodecBuilder<?, ?>[] fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<A, B, C, O> fn) {
            return build(fields, v -> fn.apply((A) v[0], (B) v[1], (C) v[2]));
        }
    }

    public record P4<O, A, B, C, D>(RecordCodecBuilder<?, ?>[] fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<A, B, C, D, O> fn) {
            return build(fields, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3]));
        }
    }
}

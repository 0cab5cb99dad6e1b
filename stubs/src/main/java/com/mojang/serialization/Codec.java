// Stand-in for Mojang DataFixerUpper's Codec: encodes a value to, and decodes it from, any DynamicOps format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    DataResult<Object> encodeJava(A value);

    DataResult<A> decodeJava(Object input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return encodeJava(value).map(ops::fromJava);
    }

    /**
     * DataFixerUpper lets such exceptions propagate, but this stub turns any RuntimeException
     * thrown while decoding into an error result.
     */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return decodeJava(ops.toJava(input));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Failed to parse: " + e.getMessage());
        }
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<java.util.Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this).orElse(defaultValue);
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(list -> {
            List<Object> out = new ArrayList<>();
            for (A a : list) {
                DataResult<Object> r = self.encodeJava(a);
                if (!r.isSuccess()) return r;
                out.add(r.getOrThrow());
            }
            return DataResult.success(out);
        }, in -> {
            if (!(in instanceof List<?> l)) return DataResult.error(() -> "Not a list: " + in);
            List<A> out = new ArrayList<>();
            for (Object o : l) {
                DataResult<A> r = self.decodeJava(o);
                // A bad element fails the whole list with no partial value, whereas
                // DataFixerUpper's list codec keeps the elements it did decode as a partial
                // result.
                if (!r.isSuccess()) return DataResult.error(() -> r.errorMessage().orElse(""));
                out.add(r.getOrThrow());
            }
            return DataResult.success(out);
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(s -> self.encodeJava(from.apply(s)), in -> self.decodeJava(in).map(to));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(s -> self.encodeJava(from.apply(s)), in -> self.decodeJava(in).flatMap(a -> {
            DataResult<? extends S> r = to.apply(a);
            return r.isSuccess() ? DataResult.success(r.getOrThrow()) : DataResult.error(() -> r.errorMessage().orElse(""));
        }));
    }

    static <A> Codec<A> of(Function<A, DataResult<Object>> encoder, Function<Object, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override
            public DataResult<Object> encodeJava(A value) {
                return encoder.apply(value);
            }

            @Override
            public DataResult<A> decodeJava(Object input) {
                return decoder.apply(input);
            }
        };
    }

    private static <N> Codec<N> number(Function<Number, N> convert) {
        return of(n -> DataResult.success(n), in -> in instanceof Number n ? DataResult.success(convert.apply(n))
                : DataResult.error(() -> "Not a number: " + in));
    }

    Codec<String> STRING = of(DataResult::success, in -> in instanceof String s ? DataResult.success(s)
            : DataResult.error(() -> "Not a string: " + in));
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);
    Codec<Boolean> BOOL = of(DataResult::success, in -> in instanceof Boolean b ? DataResult.success(b)
            : in instanceof Number n ? DataResult.success(n.intValue() != 0) : DataResult.error(() -> "Not a boolean: " + in));

    static Codec<Integer> intRange(int min, int max) {
        return INT.comapFlatMap(i -> i >= min && i <= max ? DataResult.success(i)
                : DataResult.error(() -> "Value " + i + " outside of range [" + min + ":" + max + "]"), i -> i);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object in) {
        return in instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }
}

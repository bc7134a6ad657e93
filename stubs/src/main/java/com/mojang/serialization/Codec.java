// Stand-in for DataFixerUpper's Codec: reads a value from, and writes it to, any DynamicOps format.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    Codec<Integer> INT = number(Number::intValue);
    Codec<Float> FLOAT = number(Number::floatValue);

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    };

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return new Codec<>() {
            @Override
            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N value) {
                return DataResult.success(ops.createNumeric(value));
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    /** This codec, with every value it reads or writes passed through a check. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(check);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return check.apply(value).flatMap(v -> self.encodeStart(ops, v));
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return self.encodeStart(ops, from.apply(value));
            }
        };
    }

    /** A required field. */
    default MapCodec<A> fieldOf(String name) {
        return field(name, null);
    }

    /** A field that takes the default when absent and is left out when it holds the default; a
     *  present value that does not decode is an error. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return field(name, Objects.requireNonNull(defaultValue));
    }

    private MapCodec<A> field(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    // A missing field's error names only the key, whereas DataFixerUpper's message
                    // also prints the map it searched.
                    return defaultValue != null ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name);
                }
                return self.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                if (defaultValue != null && defaultValue.equals(value)) return DataResult.success(into);
                return self.encodeStart(ops, value).map(t -> {
                    into.put(name, t);
                    return into;
                });
            }
        };
    }

    /** Objects whose "type" key names the codec of the rest of their fields. */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T t = map.get(typeKey);
                    if (t == null) return DataResult.error(() -> "No key " + typeKey);
                    return self.parse(ops, t).flatMap(a -> codec.apply(a).decode(ops, map).map(e -> (E) e));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E value) {
                A a = type.apply(value);
                Map<String, T> out = new LinkedHashMap<>();
                return self.encodeStart(ops, a).flatMap(t -> {
                    out.put(typeKey, t);
                    return ((MapCodec<E>) codec.apply(a)).encode(value, ops, out);
                }).map(ops::createMap);
            }
        };
    }
}

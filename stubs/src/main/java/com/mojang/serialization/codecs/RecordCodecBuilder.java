// Stand-in for DataFixerUpper's RecordCodecBuilder: a record's codec built from the codecs and
// getters of its fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {}

    /** How one field, or the whole record, is read from the object and written from the record. */
    private interface Part<O, F> {
        <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input);

        <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> into);
    }

    private final Part<O, F> part;

    private RecordCodecBuilder(Part<O, F> part) {
        this.part = part;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(new Part<>() {
            @Override
            public <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input) {
                return codec.decode(ops, input);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> into) {
                return codec.encode(getter.apply(record), ops, into);
            }
        });
    }

    /** A field that is taken from the ops themselves and written nowhere. */
    public static <O, F> RecordCodecBuilder<O, F> fromOps(Function<DynamicOps<?>, DataResult<F>> read) {
        return new RecordCodecBuilder<>(new Part<>() {
            @Override
            public <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input) {
                return read.apply(ops);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> into) {
                return DataResult.success(into);
            }
        });
    }

    /** The record made from all its fields, each read in turn; every field's error is reported. */
    @SuppressWarnings("unchecked")
    public static <F extends K1, R> App<F, R> combine(List<? extends App<F, ?>> fields, Function<Object[], R> function) {
        List<Part<Object, Object>> parts = new ArrayList<>();
        for (App<F, ?> f : fields) parts.add(((RecordCodecBuilder<Object, Object>) f).part);
        return (App<F, R>) new RecordCodecBuilder<>(new Part<Object, R>() {
            @Override
            public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[parts.size()];
                List<String> errors = new ArrayList<>();
                for (int i = 0; i < values.length; i++) {
                    DataResult<Object> r = parts.get(i).decode(ops, input);
                    int at = i;
                    r.result().ifPresent(v -> values[at] = v);
                    r.error().ifPresent(e -> errors.add(e.message()));
                }
                return errors.isEmpty() ? DataResult.success(function.apply(values))
                        : DataResult.error(() -> String.join("; ", errors));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Object record, DynamicOps<T> ops, Map<String, T> into) {
                DataResult<Map<String, T>> out = DataResult.success(into);
                for (Part<Object, Object> p : parts) out = out.flatMap(m -> p.encode(record, ops, m));
                return out;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        Part<O, O> record = ((RecordCodecBuilder<O, O>) builder.apply(new Instance<>())).part;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                return record.decode(ops, input);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> into) {
                return record.encode(value, ops, into);
            }
        };
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    /**
     * Only groups of two, three and twelve fields exist here; DataFixerUpper's Instance also
     * groups other numbers of fields.
     */
    public static final class Instance<O> {
        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12>
        Products.P12<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> group(
                App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3, App<Mu<O>, T4> t4, App<Mu<O>, T5> t5,
                App<Mu<O>, T6> t6, App<Mu<O>, T7> t7, App<Mu<O>, T8> t8, App<Mu<O>, T9> t9, App<Mu<O>, T10> t10,
                App<Mu<O>, T11> t11, App<Mu<O>, T12> t12) {
            return new Products.P12<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12);
        }
    }
}

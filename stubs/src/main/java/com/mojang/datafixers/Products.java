// Stand-in for DataFixerUpper's Products: the groups of record fields that RecordCodecBuilder
// combines, in the arities the mod uses.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function12;
import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.BiFunction;

@SuppressWarnings("unchecked")
public interface Products {
    record P2<F extends K1, T1, T2>(App<F, T1> t1, App<F, T2> t2) {
        /**
         * instance is ignored here, unlike DataFixerUpper, which combines the fields through that
         * applicative instance.
         */
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, BiFunction<T1, T2, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2), v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    record P3<F extends K1, T1, T2, T3>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function3<T1, T2, T3, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3), v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    record P12<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12>(App<F, T1> t1, App<F, T2> t2,
            App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9,
            App<F, T10> t10, App<F, T11> t11, App<F, T12> t12) {
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance,
                Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12),
                    v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6],
                            (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11]));
        }
    }
}

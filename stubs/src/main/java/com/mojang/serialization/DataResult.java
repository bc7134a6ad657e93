// Stand-in for DataFixerUpper's DataResult: a decoded value, or the reason there is none.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * Errors here never hold a partial result, unlike DataFixerUpper's DataResult, where an error
     * can also carry one; map and flatMap pass an error on unchanged.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return message == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return message == null ? Optional.empty() : Optional.of(new Error<>(message));
    }

    public boolean isError() {
        return message != null;
    }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        return message == null ? success(function.apply(value)) : (DataResult<U>) this;
    }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> function) {
        return message == null ? function.apply(value) : (DataResult<U>) this;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (message != null) throw exception.apply(message.get());
        return value;
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    @Override
    public String toString() {
        return message == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }

    public record Error<R>(Supplier<String> messageSupplier) {
        public String message() {
            return messageSupplier.get();
        }
    }
}

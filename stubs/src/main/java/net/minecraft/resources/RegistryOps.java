// Stand-in for Minecraft's RegistryOps: a data format whose codecs can also look up registries,
// for ids that name registry entries.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;

import java.util.Map;
import java.util.Optional;

/**
 * Wraps a RegistryAccess, where the game's extends DelegatingOps and takes a holder lookup
 * provider.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final RegistryAccess registries;

    private RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(delegate, registries);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return registries.<E>registry(key).map(Registry::asLookup);
    }

    /** A record field that reads no key: the registry's lookup, from the ops doing the reading. */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
        return RecordCodecBuilder.fromOps(ops -> ops instanceof RegistryOps<?> r
                ? r.<E>getter(key).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry: " + key))
                : DataResult.error(() -> "Not a registry ops"));
    }

    @Override
    public T empty() {
        return delegate.empty();
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    @Override
    public DataResult<MapLike<T>> getMap(T input) {
        return delegate.getMap(input);
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    @Override
    public T createMap(Map<String, T> map) {
        return delegate.createMap(map);
    }
}

// Stand-in for Minecraft's Registry: values under keys, each with one holder.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;
import java.util.Set;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Null for a key the registry does not hold. */
    T get(ResourceKey<T> key);

    /** Null for an id the registry does not hold, or the default value of a defaulted registry. */
    T get(ResourceLocation id);

    T getOrThrow(ResourceKey<T> key);

    Optional<T> getOptional(ResourceLocation id);

    ResourceLocation getKey(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    HolderGetter<T> asLookup();

    /** The values, written as their ids. */
    Codec<T> byNameCodec();

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }
}

// Stand-in for Minecraft's MappedRegistry: a registry held in maps, optionally with a default value
// for unknown ids.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entry, T value) {
        // This registry never freezes, so late registration succeeds in this stub, whereas
        // Minecraft's registry throws once it is frozen.
        if (byId.containsKey(entry.location())) throw new IllegalStateException("Adding duplicate key " + entry + " to registry");
        Holder.Reference<T> holder = new Holder.Reference<>(entry, value);
        byId.put(entry.location(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public synchronized T get(ResourceKey<T> entry) {
        Holder.Reference<T> h = byId.get(entry.location());
        return h == null ? null : h.value();
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> h = byId.get(id);
        return h != null ? h.value() : defaultId == null ? null : byId.get(defaultId).value();
    }

    @Override
    public T getOrThrow(ResourceKey<T> entry) {
        T value = get(entry);
        if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + entry);
        return value;
    }

    @Override
    public synchronized Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entry) {
        return Optional.ofNullable(byId.get(entry.location()));
    }

    @Override
    public synchronized Set<ResourceLocation> keySet() {
        return Set.copyOf(byId.keySet());
    }

    @Override
    public HolderGetter<T> asLookup() {
        return this::getHolder;
    }

    @Override
    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> getOptional(id).map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id)), this::getKey);
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}

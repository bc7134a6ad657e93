// Stand-in for Minecraft's RegistryAccess: the registries of a world.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public interface RegistryAccess {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    interface Frozen extends RegistryAccess {
    }

    static Frozen of(Collection<? extends Registry<?>> registries) {
        Map<ResourceKey<?>, Registry<?>> byKey = new LinkedHashMap<>();
        for (Registry<?> r : registries) byKey.put(r.key(), r);
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) byKey.get(key));
            }
        };
    }
}

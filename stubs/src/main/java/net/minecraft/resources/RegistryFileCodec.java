// Stand-in for Minecraft's RegistryFileCodec: a registry entry written as its id, or written out
// in full.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registry;
    private final Codec<E> direct;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registry, Codec<E> direct) {
        this.registry = registry;
        this.direct = direct;
    }

    /** With a null {@code direct}, only ids are accepted. */
    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registry, Codec<E> direct) {
        return new RegistryFileCodec<>(registry, direct);
    }

    @Override
    public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        DataResult<String> id = ops.getStringValue(input);
        if (id.isError()) {
            return direct == null ? DataResult.error(() -> "Not an id of " + registry.location() + ": " + input)
                    : direct.parse(ops, input).map(Holder::direct);
        }
        // With ops that are not registry ops, a string id fails here, while the game's codec
        // decodes the input inline through the element codec.
        if (!(ops instanceof RegistryOps<T> r)) return DataResult.error(() -> "Can't look up ids without registries");
        return id.flatMap(ResourceLocation::read).flatMap(location -> r.<E>getter(registry)
                .map(g -> g.get(ResourceKey.create(registry, location)).<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Failed to get element " + location)))
                .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + registry)));
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> value) {
        // A keyed holder always becomes its id here, whatever the ops; the game's codec writes the
        // element inline when the ops are not registry ops.
        return value.unwrapKey().map(k -> DataResult.success(ops.createString(k.location().toString())))
                .orElseGet(() -> direct == null ? DataResult.error(() -> "Not a registered " + registry.location())
                        : direct.encodeStart(ops, value.value()));
    }
}

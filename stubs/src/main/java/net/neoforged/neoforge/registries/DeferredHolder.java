// Stand-in for NeoForge's DeferredHolder: the key of an entry a DeferredRegister will register.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike NeoForge's, no get() or Holder methods here.
 */
public class DeferredHolder<R, T extends R> {
    private final ResourceKey<R> key;

    DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getId() {
        return key.location();
    }
}

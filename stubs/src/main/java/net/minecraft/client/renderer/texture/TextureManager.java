// Stand-in for Minecraft's TextureManager: the textures uploaded, by location.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    /** Registers a texture under a new location, minecraft:dynamic/name_n. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = counts.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        textures.put(id, texture);
        return id;
    }

    public void release(ResourceLocation id) {
        textures.remove(id);
    }

    /** Null once released. */
    public DynamicTexture getTexture(ResourceLocation id) {
        // An unknown location gives null in this stub, whereas Minecraft's manager loads that
        // location as a texture file.
        return textures.get(id);
    }

    public int size() {
        return textures.size();
    }
}

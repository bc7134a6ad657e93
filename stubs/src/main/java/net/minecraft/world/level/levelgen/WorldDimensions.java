// Stand-in for Minecraft's WorldDimensions: the dimensions a world is made with.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

import java.util.LinkedHashMap;
import java.util.Map;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public ChunkGenerator overworld() {
        return dimensions.get(LevelStem.OVERWORLD).generator();
    }

    /**
     * The registries argument is ignored, and a map without an overworld stem fails here, where
     * the game falls back to the registered overworld type.
     */
    public WorldDimensions replaceOverworldGenerator(RegistryAccess registries, ChunkGenerator generator) {
        Map<ResourceKey<LevelStem>, LevelStem> changed = new LinkedHashMap<>(dimensions);
        changed.put(LevelStem.OVERWORLD, new LevelStem(dimensions.get(LevelStem.OVERWORLD).type(), generator));
        return new WorldDimensions(changed);
    }
}

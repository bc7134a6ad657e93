// Stand-in for Minecraft's BiomeGenerationSettings: a biome's carvers per stage and its features
// per decoration step.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BiomeGenerationSettings {
    private final Map<GenerationStep.Carving, HolderSet<ConfiguredWorldCarver<?>>> carvers;
    private final List<HolderSet<PlacedFeature>> features;

    /** Package-private in the game; the mod's access transformer makes it public. */
    public BiomeGenerationSettings(Map<GenerationStep.Carving, HolderSet<ConfiguredWorldCarver<?>>> carvers,
                                   List<HolderSet<PlacedFeature>> features) {
        this.carvers = carvers;
        this.features = features;
    }

    public Set<GenerationStep.Carving> getCarvingStages() {
        return carvers.keySet();
    }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers(GenerationStep.Carving step) {
        return carvers.getOrDefault(step, HolderSet.direct(List.of()));
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }
}

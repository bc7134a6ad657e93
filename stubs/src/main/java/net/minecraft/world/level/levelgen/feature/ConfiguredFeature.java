// Stand-in for Minecraft's ConfiguredFeature: a feature with its settings.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

import java.util.Random;

public record ConfiguredFeature<FC, F extends Feature<FC>>(F feature, FC config) {
    public boolean place(WorldGenLevel level, BlockPos origin, Random random) {
        return feature.place(config, level, origin, random);
    }
}

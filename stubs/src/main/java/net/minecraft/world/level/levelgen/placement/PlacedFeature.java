// Stand-in for Minecraft's PlacedFeature: a configured feature and where it goes, here a number of
// tries per chunk at heights evenly spread from minY to maxY.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import java.util.Random;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, int count, int minY, int maxY) {
    public boolean place(WorldGenLevel level, ChunkPos chunk, Random random) {
        boolean placed = false;
        for (int i = 0; i < count; i++) {
            BlockPos at = new BlockPos(chunk.getMinBlockX() + random.nextInt(16),
                    minY + random.nextInt(maxY - minY + 1), chunk.getMinBlockZ() + random.nextInt(16));
            placed |= feature.value().place(level, at, random);
        }
        return placed;
    }
}

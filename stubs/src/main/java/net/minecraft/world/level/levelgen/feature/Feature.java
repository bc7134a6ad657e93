// Stand-in for Minecraft's Feature: something decoration places into the world. Of vanilla's
// features, the stand-in has ore veins, scattered ore and disks, in plain forms.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

import java.util.Random;
import java.util.Set;

public abstract class Feature<FC> {
    /** A vein: ore in a tight cluster, replacing stone and deepslate. */
    public static final Feature<OreConfiguration> ORE = ore(2);
    /** Ore sprinkled loosely around a point. */
    public static final Feature<OreConfiguration> SCATTERED_ORE = ore(6);
    /** A disk of the ore block laid into soft ground under water, with the size as its radius. */
    public static final Feature<OreConfiguration> DISK = new Feature<>() {
        @Override
        public boolean place(OreConfiguration config, WorldGenLevel level, BlockPos origin, Random random) {
            boolean placed = false;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int dz = -config.size(); dz <= config.size(); dz++) {
                for (int dx = -config.size(); dx <= config.size(); dx++) {
                    if (dx * dx + dz * dz > config.size() * config.size()) continue;
                    int x = origin.getX() + dx, z = origin.getZ() + dz;
                    int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                    if (SOFT.contains(level.getBlockState(p.set(x, y, z)).getBlock())
                            && !level.getFluidState(new BlockPos(x, y + 1, z)).isEmpty()) {
                        placed |= level.setBlock(p, config.ore(), 2);
                    }
                }
            }
            return placed;
        }
    };

    private static final Set<Block> STONE = Set.of(Blocks.STONE, Blocks.GRANITE, Blocks.DIORITE, Blocks.ANDESITE);
    private static final Set<Block> DEEPSLATE = Set.of(Blocks.DEEPSLATE, Blocks.TUFF);
    private static final Set<Block> SOFT = Set.of(Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.SAND, Blocks.GRAVEL, Blocks.CLAY);

    public abstract boolean place(FC config, WorldGenLevel level, BlockPos origin, Random random);

    private static Feature<OreConfiguration> ore(int spread) {
        return new Feature<>() {
            @Override
            public boolean place(OreConfiguration config, WorldGenLevel level, BlockPos origin, Random random) {
                boolean placed = false;
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                for (int i = 0; i < config.size(); i++) {
                    p.set(origin.getX() + random.nextInt(2 * spread + 1) - spread,
                            origin.getY() + random.nextInt(2 * spread + 1) - spread,
                            origin.getZ() + random.nextInt(2 * spread + 1) - spread);
                    Block there = level.getBlockState(p).getBlock();
                    // The replaceable blocks are fixed sets here, not the target rules that the
                    // game's ore configuration carries.
                    BlockState ore = STONE.contains(there) ? config.ore() : DEEPSLATE.contains(there) ? config.deepslateOre() : null;
                    if (ore != null) placed |= level.setBlock(p, ore, 2);
                }
                return placed;
            }
        };
    }
}

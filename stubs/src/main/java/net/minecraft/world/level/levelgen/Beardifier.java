// Stand-in for Minecraft's Beardifier: the density that shapes the ground around structures in a
// chunk. The stand-in world places no structures, so it adds nothing anywhere.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;

public final class Beardifier {
    private Beardifier() {}

    public static Beardifier forStructuresInChunk(StructureManager structures, ChunkPos pos) {
        return new Beardifier();
    }

    public double compute(DensityFunction.FunctionContext context) {
        return 0.0;
    }
}

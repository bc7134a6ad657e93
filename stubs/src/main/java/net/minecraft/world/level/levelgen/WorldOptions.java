// Stand-in for Minecraft's WorldOptions: the seed a world is made from.
package net.minecraft.world.level.levelgen;

import java.util.OptionalLong;
import java.util.Random;

public class WorldOptions {
    private final long seed;

    /**
     * Both flags are dropped in this stub; the game's options keep them.
     */
    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    /** A typed seed: empty when blank, the number when it is one, else the text's hash. */
    public static OptionalLong parseSeed(String seed) {
        String s = seed.trim();
        if (s.isEmpty()) return OptionalLong.empty();
        try {
            return OptionalLong.of(Long.parseLong(s));
        } catch (NumberFormatException e) {
            return OptionalLong.of(s.hashCode());
        }
    }

    public static long randomSeed() {
        return new Random().nextLong();
    }
}

/*
 * Checks Biome.classify on hand-picked climates. By their expected results, the three-argument
 * calls take height in metres, mean temperature and yearly rain. The five-argument calls add a
 * seasonal temperature swing and the share of rain that falls in summer. Those two move the tree
 * line and the dry line on land but leave sea biomes alone.
 */
package com.garvitia.sim;

import static com.garvitia.sim.Biome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BiomeTest {
    @Test
    void annualMeansPickTheBiome() {
        // Depth alone splits deep water from warm water.
        assertEquals(DEEP_OCEAN, classify(-4000, 10, 0));
        // Ice is tested before depth.
        assertEquals(FROZEN_OCEAN, classify(-4000, -5, 0));
        assertEquals(WARM_OCEAN, classify(-100, 25, 0));
        assertEquals(SNOWY_PEAKS, classify(2500, -1, 0));
        assertEquals(ROCKY_PEAKS, classify(3500, 5, 0));
        assertEquals(RAINFOREST, classify(100, 25, 3000));
        assertEquals(DESERT, classify(100, 25, 200));
        assertEquals(TUNDRA, classify(100, -10, 500));
        // The climate is the same as in the tundra line above; only the fourth argument,
        // OLD_ICE_CAP_BELOW, turns it into ice cap.
        assertEquals(ICE_CAP, classify(100, -10, 500, OLD_ICE_CAP_BELOW));
    }

    @Test
    void seasonsMoveTheTreeLineAndTheDryLine() {
        // A 5 °C mean: a 12° swing keeps summers under 22° (taiga), a 20° swing does not.
        assertEquals(TAIGA, classify(100, 5, 500, 12, 0.5f));
        assertEquals(GRASSLAND, classify(100, 5, 500, 20, 0.5f));
        assertEquals(TUNDRA, classify(100, -5, 500, 12, 0.5f));
        // Tropics: rain mostly in one season makes a dry season.
        assertEquals(SAVANNA, classify(100, 26, 1400, 2, 0.9f));
        assertEquals(TROPICAL_SEASONAL_FOREST, classify(100, 26, 1400, 2, 0.5f));
        // Summer rain raises the dry line.
        assertEquals(STEPPE, classify(100, 12, 300, 8, 0.8f));
        // With the same 300 of rain, a summer share of 0.8 gives steppe and a share of 0.1 gives
        // grassland.
        assertEquals(GRASSLAND, classify(100, 12, 300, 8, 0.1f));
        // The sea ignores the seasons.
        assertEquals(classify(-100, 25, 0), classify(-100, 25, 0, 30, 0.9f));
    }
}

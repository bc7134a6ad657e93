package com.garvitia.sim;

/**
 * A biome from elevation and climate, with its map colour.
 *
 * Temperature is the annual mean in °C, rainfall the annual total in mm.
 */
public enum Biome {
    // water
    FROZEN_OCEAN(0xB4C8E6), DEEP_OCEAN(0x0A1E5A), OCEAN(0x1E46A0), WARM_OCEAN(0x1E78B4),
    // land
    ICE_CAP(0xF4F8FC), TUNDRA(0xA0AA96), TAIGA(0x2D5A46), STEPPE(0xB4B478),
    DESERT(0xE6D296), GRASSLAND(0x9CBE5A), TEMPERATE_FOREST(0x46823C),
    TEMPERATE_RAINFOREST(0x286E46), SAVANNA(0xC8B45A), TROPICAL_SEASONAL_FOREST(0x6E9632),
    RAINFOREST(0x14641E), SNOWY_PEAKS(0xE6EEF4), ROCKY_PEAKS(0x8C8C8C),
    // Minecraft biomes
    SWAMP(0x4C6E3C),
    MANGROVE(0x3C5A32),
    RIVER(0x3C64D2),
    FROZEN_RIVER(0xA0B4DC),
    BEACH(0xF0E2A8),
    SNOWY_BEACH(0xF2F2EA),
    STONY_SHORE(0x8A8A8A),
    COLD_OCEAN(0x2A4A9A),
    LUKEWARM_OCEAN(0x2060B0),
    DEEP_COLD_OCEAN(0x14306E),
    DEEP_LUKEWARM_OCEAN(0x123C7A),
    DEEP_FROZEN_OCEAN(0x8CA0C8),
    MEADOW(0x8CC85A),
    GROVE(0x5A8C78),
    SNOWY_SLOPES(0xDCE6EC),
    JAGGED_PEAKS(0xF0F4F8),
    WINDSWEPT_HILLS(0x7D8C6E),
    BIRCH_FOREST(0x6A9E50),
    OLD_GROWTH_BIRCH_FOREST(0x5E9448),
    DARK_FOREST(0x2C5A26),
    FLOWER_FOREST(0x7AAE4A),
    CHERRY_GROVE(0xE8A8C8),
    SNOWY_TAIGA(0x50786C),
    OLD_GROWTH_PINE_TAIGA(0x3C5E3A),
    BADLANDS(0xC8643C),
    WOODED_BADLANDS(0xA86A44),
    ERODED_BADLANDS(0xD27848),
    SNOWY_PLAINS(0xF0F4F8),
    ICE_SPIKES(0xC8E0F8),
    OASIS(0x4CAA3C),
    ;

    public final int color;

    Biome(int color) { this.color = color; }

    /** Below this mean annual temperature land is ice cap (permanent snow). */
    public static final float ICE_CAP_BELOW = -14f;

    /** A warmer ice-cap threshold, under which more land counts as ice cap. */
    public static final float OLD_ICE_CAP_BELOW = -8f;

    /**
     * Uses ICE_CAP_BELOW; the four-argument overload takes OLD_ICE_CAP_BELOW or any other
     * threshold.
     */
    public static Biome classify(float metres, float temperature, float rainMm) {
        return classify(metres, temperature, rainMm, ICE_CAP_BELOW);
    }

    /**
     * Biome from elevation in metres (negative below sea level), mean annual °C,
     * annual rainfall, the seasonal swing (°C either side of the mean) and
     * summerShare, the share of the rain that falls in summer. Sea cells use the
     * annual classification.
     */
    public static Biome classify(float metres, float temperature, float rainMm,
                                 float swing, float summerShare) {
        if (metres < 0) return classify(metres, temperature, rainMm);
        // Peaks are tested before climate, and snowy before rocky, so land above 3000 m is
        // ROCKY_PEAKS only at 0 °C or warmer.
        if (metres > 2000 && temperature < 0) return SNOWY_PEAKS;
        if (metres > 3000) return ROCKY_PEAKS;
        // These are the warmest and coldest seasons: a mean of 5 °C with a swing of 12 gives warm
        // 17 and cold -7.
        float warm = temperature + swing, cold = temperature - swing;

        if (warm < 0) return ICE_CAP;
        if (warm < 10) return TUNDRA;
        // the dry line rises with temperature and with the share of summer rain
        float summerRise = summerShare >= 0.7f ? 280 : summerShare >= 0.3f ? 140 : 0;
        float dry = 20f * temperature + summerRise;
        if (rainMm < dry / 2) return temperature >= 10 ? DESERT : STEPPE;
        if (rainMm < dry) return temperature >= 18 ? SAVANNA : STEPPE;
        if (cold >= 18) {
            // tropics: rain falling mostly in one half of the year makes a dry season
            boolean monsoon = Math.abs(summerShare - 0.5f) > 0.25f;
            return monsoon ? rainMm < 1500 ? SAVANNA : TROPICAL_SEASONAL_FOREST
                           : rainMm < 1800 ? TROPICAL_SEASONAL_FOREST : RAINFOREST;
        }
        // With cold winters the land is TAIGA unless summers reach 22 °C.
        if (cold < -3) return warm < 22 ? TAIGA
            : rainMm < 600 ? GRASSLAND : TEMPERATE_FOREST;
        return rainMm < 600 ? GRASSLAND
             : rainMm < 1800 ? TEMPERATE_FOREST : TEMPERATE_RAINFOREST;
    }

    /** Biome from annual means alone; land colder than iceCapBelow is ice cap. */
    public static Biome classify(float metres, float temperature, float rainMm, float iceCapBelow) {
        if (metres < 0) {
            // Ice is tested before depth, so cold deep water is FROZEN_OCEAN, never DEEP_OCEAN.
            if (temperature < -2) return FROZEN_OCEAN;
            if (metres < -3000) return DEEP_OCEAN;
            return temperature > 24 ? WARM_OCEAN : OCEAN;
        }
        if (metres > 2000 && temperature < 0) return SNOWY_PEAKS;
        if (metres > 3000) return ROCKY_PEAKS;
        // With the default of -14, land from -14 up to 0 °C is TUNDRA.
        if (temperature < iceCapBelow) return ICE_CAP;
        if (temperature < 0) return TUNDRA;
        if (temperature < 8) return rainMm < 300 ? STEPPE : TAIGA;
        if (temperature < 20) {
            return rainMm < 250 ? DESERT : rainMm < 600 ? GRASSLAND
                : rainMm < 1800 ? TEMPERATE_FOREST : TEMPERATE_RAINFOREST;
        }
        return rainMm < 300 ? DESERT : rainMm < 1000 ? SAVANNA
            : rainMm < 2000 ? TROPICAL_SEASONAL_FOREST : RAINFOREST;
    }
}

package com.garvitia.sim;

/**
 * Ore deposits: the ore found at a point of a column and the surface sign that
 * gives a concealed deposit away. Deposits are porphyry stocks (copper and
 * gold), hydrothermal veins (gold and redstone), kimberlite pipes (diamond),
 * bedded seams (iron, coal, lapis) and river placers (gold).
 */
public final class Deposits {
    private Deposits() {}

    // the ore committed at a point
    public enum Ore { NONE, COPPER, GOLD, IRON, COAL, DIAMOND, LAPIS, REDSTONE, KIMBERLITE, QUARTZ }

    // each deposit kind, with its map colour and a description
    public enum Kind {
        PORPHYRY(0xD07A30, "porphyry copper and gold, under an extinct volcano"),
        VEINS(0xF0D040, "gold and cinnabar (redstone) veins, from an erupting volcano's hot water"),
        IRON(0xB03020, "banded iron beds, laid in an ancient ocean on old crust"),
        COAL(0x303030, "coal seams, old swamps buried in a sedimentary basin"),
        KIMBERLITE(0x60C0E0, "a kimberlite pipe with diamonds, from deep under an old craton"),
        LAPIS(0x3050C0, "lapis beds in marble baked where continents collided"),
        PLACER(0xE0C070, "gold washed into the river gravel from a deposit upstream");

        public final int color;
        public final String what;

        Kind(int color, String what) { this.color = color; this.what = what; }
    }

    // the visible surface sign of a concealed deposit
    public enum Sign { NONE, GOSSAN, RED_SOIL, BLUE_GROUND }

    // Concealed stock: grade reaches STOCK_DEPTH below the stock top and falls
    // off over STOCK_DOME; the core holds gold and copper, the shell copper.
    static final int STOCK_DEPTH = 160;
    static final float STOCK_DOME = 24f;
    static final float STOCK_CORE = 0.35f;
    static final float CORE_GOLD = 0.03f;
    static final float CORE_COPPER = 0.08f;
    static final float SHELL_COPPER = 0.05f;
    // kimberlite pipe: narrows with depth down to PIPE_DEPTH
    static final int PIPE_DEPTH = 200;
    static final float PIPE_DIAMOND = 0.008f;
    static final int VEIN_DEPTH = 48;
    static final float VEIN_GOLD = 0.12f;
    static final float VEIN_REDSTONE = 0.12f;
    // share of a bedded layer that is ore
    static final float BED_IRON = 0.35f;
    static final float BED_COAL = 0.50f;
    static final float BED_LAPIS = 0.06f;
    static final int GOSSAN_DEPTH = 10;

    /** A deposit: its bedded ore, the stock's grade distance and top, the
     *  distance to the pipe and its radius, whether it has veins, and the
     *  share of placer gold at the surface. */
    public record Lode(Ore bed, float stock, int stockTop,
                       float pipe, float pipeRadius, boolean vein, float placer) {}

    /** Is this layer a bed of this ore (each ore on its own spacing)? */
    static boolean bed(Ore bed, int layerHash) {
        // Java's % keeps the sign, so a negative layerHash can match only the IRON spacing
        // (remainder 0), never COAL or LAPIS.
        return switch (bed) {
            case IRON -> layerHash % 17 == 0;
            case COAL -> layerHash % 13 == 1;
            case LAPIS -> layerHash % 19 == 2;
            default -> false;
        };
    }

    /** The ore at height {@code y} in a column whose surface is at
     *  {@code ground}, else NONE: placer gold at the surface, gold and copper in
     *  the concealed stock, diamond in the pipe, gold and redstone in veins, and
     *  the bedded seam on the layers {@code layerHash} picks.
     *  {@code r} is the point's deterministic dice. */
    public static Ore ore(Lode l, int y, int ground, int layerHash, float r) {
        // placer gold lies only at the surface
        if (l.placer() > 0f && y >= ground - 1) return r < l.placer() ? Ore.GOLD : Ore.NONE;
        // Placer cells take the top two layers whether or not they get gold. Below them the tests
        // run in the order stock, pipe, vein, bed, and the first match wins.
        if (y >= ground - 1) return Ore.NONE;
        // concealed stock: a core of gold and copper, a copper shell around it
        if (l.stock() < 1f && y <= l.stockTop() && y > l.stockTop() - STOCK_DEPTH) {
            // The divisor is sqrt((top - y + 1) / 24) capped at 1, so the grade domes. At the top
            // row e is about 4.9 times stock, and from 23 layers down e equals stock. Stock 0.1 is
            // shell at the top (e ≈ 0.49) and core deeper.
            float e = l.stock() / (float) Math.min(1.0,
                    Math.sqrt((l.stockTop() - y + 1) / STOCK_DOME));
            // For the dice: under 0.03 is gold, under 0.11 is copper, and anything else is barren.
            if (e < STOCK_CORE) return r < CORE_GOLD ? Ore.GOLD
                                  : r < CORE_GOLD + CORE_COPPER ? Ore.COPPER : Ore.NONE;
            if (e < 1f) return r < SHELL_COPPER ? Ore.COPPER : Ore.NONE;
        }
        // kimberlite pipe: a column that narrows with depth
        if (l.pipe() < l.pipeRadius() && y > ground - PIPE_DEPTH) {
            float width = l.pipeRadius()
                    * (1f - 0.65f * (ground - y) / (float) PIPE_DEPTH);
            if (l.pipe() < width)
                return r < PIPE_DIAMOND ? Ore.DIAMOND : Ore.KIMBERLITE;
        }
        // hydrothermal veins near the surface
        if (l.vein() && y > ground - VEIN_DEPTH) {
            return r < VEIN_GOLD ? Ore.GOLD
                 : r < VEIN_GOLD + VEIN_REDSTONE ? Ore.REDSTONE : Ore.QUARTZ;
        }
        // bedded seams, a grade per ore
        if (l.bed() != Ore.NONE && bed(l.bed(), layerHash)) {
            float f = l.bed() == Ore.IRON ? BED_IRON : l.bed() == Ore.COAL ? BED_COAL : BED_LAPIS;
            return r < f ? l.bed() : Ore.NONE;
        }
        return Ore.NONE;
    }

    /** The surface sign over a deposit in a column whose surface is at
     *  {@code ground}: a gossan where the stock comes near the surface, blue
     *  ground over a pipe, red soil over a banded-iron layer. */
    public static Sign sign(Lode l, int ground, int layerHash) {
        // A gossan shows when the stock top is at most 10 layers below ground, or above it.
        if (l.stock() < 1f && l.stockTop() >= ground - GOSSAN_DEPTH) return Sign.GOSSAN;
        // Blue ground shows wherever the column lies inside the pipe's surface radius, whatever
        // the depth.
        if (l.pipe() < l.pipeRadius()) return Sign.BLUE_GROUND;
        // Red soil follows the same layer spacing as the iron beds.
        if (l.bed() == Ore.IRON && bed(Ore.IRON, layerHash)) return Sign.RED_SOIL;
        return Sign.NONE;
    }
}

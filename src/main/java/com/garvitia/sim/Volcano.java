package com.garvitia.sim;

/**
 * A surface volcanic edifice: a hotspot shield or an arc volcano, with its footprint and surface profile derived from a
 * few hashed rolls of its position.
 *
 * @param age    age of the edifice; hotspots go quiet at {@code HOTSPOT_ACTIVE} and vanish at {@code HOTSPOT_LIFETIME}.
 * @param size   arc strength; an arc is active while it exceeds 0.6.
 * @param spread profile-width coefficient: the radius in blocks is the rise in blocks times this.
 */
public record Volcano(float u, float v, boolean hotspot, int age, float size, float baseMetres, float spread) {

    /** Arc-volcano spread. */
    static final float ARC_SPREAD = 1.6f;
    /** Hotspot (shield) spread for compact shields. */
    static final float SHIELD_SPREAD = 2.2f;
    /** Hotspot (shield) spread for non-compact shields. */
    static final float OLD_SHIELD_SPREAD = 3.5f;

    /** Age at which a hotspot is gone. */
    public static final int HOTSPOT_LIFETIME = 200;
    /** Age below which a hotspot is active. */
    static final int HOTSPOT_ACTIVE = 30;
    // caldera tuning
    static final float CALDERA_SHARE = 0.30f;
    static final float CALDERA_DEPTH = 1200;
    static final float CALDERA_SHIELDS = 0.35f;
    static final int CALDERA_AGE = 120;
    // supervolcano: minimum base heights, roll shares and maximum hotspot age, plus the size of the supervolcano area
    static final float SUPER_HOT_BASE = 300f;
    static final float SUPER_ARC_BASE = 800f;
    static final float SUPER_HOTSPOTS = 0.60f;
    static final float SUPER_ARCS = 0.35f;
    static final int SUPER_AGE = 100;
    static final float SUPER_CELLS = 8, SUPER_SPREAD = 4;
    /** Max planform lobe extent. */
    static final float LOBE_MAX = 1.9f;
    /** Collapse scar on arc volcanoes. */
    static final float SCAR_SHARE = 0.30f, SCAR_DEPTH = 0.35f;
    static final double SCAR_HALF = 0.45, SCAR_WIDTH = 0.25;

    // -- morphology styles for surfaceMetres --
    /** Smooth radial cone. */
    public static final int ROUND = 0;
    /** Lobed cone with an angular scar notch. */
    public static final int VARIED = 1;
    /** Lobed cone with a straight-sided scar. */
    public static final int SMOOTH_SCARS = 2;
    /** Like SMOOTH_SCARS, with deeper and wider scars on blown volcanoes. */
    public static final int BLOWN = 3;
    /** Like BLOWN, with extra fine lobes and an elongated footprint. */
    public static final int NATURAL = 4;
    static final float NATURAL_LOBE_MAX = 2.4f;
    /** TUYA (style 5): flat-topped, steep-flanked table mountain with a capped rise. */
    public static final int TUYA = 5;
    static final float TUYA_COLD = 6f, TUYA_ICE = 1200f;
    static final double TUYA_TOP = 0.45, TUYA_FOOT = 0.65;
    // directed-blast scar
    static final float BLAST_SHARE = 0.50f, BLAST_DEPTH = 0.5f, BLAST_WIDTH = 0.35f;
    // debris fan beyond a blown flank, in units of the radius
    static final float DEBRIS_THICK = 0.06f;
    static final double DEBRIS_FROM = 0.6, DEBRIS_FULL = 1.3, DEBRIS_TO = 1.7, DEBRIS_FAN = 0.4;

    /** Spread for a new edifice: shields wider than arcs, non-compact shields widest. */
    static float spread(boolean hotspot, boolean compact) {
        return hotspot ? (compact ? SHIELD_SPREAD : OLD_SHIELD_SPREAD) : ARC_SPREAD;
    }

    public boolean active() { return hotspot ? age < HOTSPOT_ACTIVE : size > 0.6f; }
    /** Hotspots are gone once they reach their lifetime. */
    public boolean gone() { return hotspot && age >= HOTSPOT_LIFETIME; }

    Volcano withBase(float metres) { return new Volcano(u, v, hotspot, age, size, metres, spread); }

    /** Summit height above the base: hotspots shrink with age, arcs grow with size and with the depth of a submerged base. */
    public float riseMetres() {
        // A hotspot loses rise linearly with age: 7000 m at age 0, 3500 at 100, and 0 at
        // HOTSPOT_LIFETIME. An arc with size 1 on a base at -2000 m rises 2500 + 1500 + 1600 =
        // 5600 m.
        return hotspot ? 7000f * (1f - (float) age / HOTSPOT_LIFETIME)
                       : 2500f + 1500f * size + Math.max(0, -baseMetres * 0.8f);
    }

    /** Footprint radius in blocks: the rise converted to blocks, times the spread. */
    public float radiusBlocks() {
        // The rise is measured in blocks between the base and the summit, so any nonlinearity in
        // the metre-to-block mapping carries into the radius.
        float h = Terrain.defaultBlocks(baseMetres + riseMetres()) - Terrain.defaultBlocks(baseMetres);
        return h * spread;
    }

    // -- an inactive volcano has a caldera by an unsalted positional roll: young hotspots by a fixed share, arcs by size
    public boolean caldera() {
        if (active()) return false;
        // The same hash as roll(0), because a zero salt leaves the mix unchanged, so the caldera
        // roll matches roll(0) for this position.
        long hash = Float.floatToIntBits(u) * -7046029254386353131L ^ Float.floatToIntBits(v) * -4417276706812531889L;
        hash = (hash ^ (hash >>> 31)) * -4658895280553007687L;
        // The low 24 bits divided by 2^24 give a roll in [0,1).
        double roll = ((hash ^ (hash >>> 29)) & 0xFFFFFF) / 16777216.0;
        return hotspot ? age < CALDERA_AGE && roll < CALDERA_SHIELDS : roll < size;
    }

    /** Inactive volcanoes on a high enough base may be supervolcanoes: young hotspots or arcs on very high bases. */
    public boolean supervolcano() {
        if (!active() && baseMetres > SUPER_HOT_BASE) {
            return hotspot ? age < SUPER_AGE && roll(9) < SUPER_HOTSPOTS
                           : baseMetres > SUPER_ARC_BASE && roll(9) < SUPER_ARCS;
        }
        return false;
    }

    /** Supervolcano extent in blocks. */
    public float superBlocks() {
        // roll(10) in [0,1) gives 8 to under 12 cells of 32 blocks, so 256 to under 384 blocks.
        return (SUPER_CELLS + SUPER_SPREAD * (float) roll(10)) * 32f;
    }

    double domeAngle() {
        return 2 * Math.PI * roll(11);
    }

    /** Whether the summit area is cold enough for a table mountain; never on a supervolcano. */
    public boolean tuya(int h) {
        // A lapse rate of 6.5 per km is applied from a base at or above sea level only; submerged
        // bases use the sea-level temperature.
        return !supervolcano() && Climate.seaLevelTemperature(Climate.latitude(Math.round(v), h))
                - Climate.LAPSE_RATE * Math.max(0, baseMetres) < TUYA_COLD;
    }

    private boolean scarred() { return !hotspot && roll(7) < SCAR_SHARE; }
    /** Blown scar: half of the scarred arc volcanoes. */
    public boolean blown() { return scarred() && roll(12) < BLAST_SHARE; }
    /** Debris weight in [0,1] for this offset: a fan widening away from the volcano along the scar azimuth. */
    public double debris(double dx, double dz) {
        if (!blown()) return 0;
        double r = radiusBlocks();
        // This is the same azimuth as the scar in surfaceMetres, so the fan lies off the blown
        // flank.
        double rel = Math.atan2(dz, dx) - 2 * Math.PI * roll(8);
        double d = Math.hypot(dx, dz);
        double along = d * Math.cos(rel) / r, across = Math.abs(d * Math.sin(rel)) / r;
        // The fan half-width widens with distance: 0.35 radii at along 0.6 and 0.79 at along 1.7.
        double half = BLAST_WIDTH + DEBRIS_FAN * (along - DEBRIS_FROM);
        if (along <= DEBRIS_FROM || along >= DEBRIS_TO) return 0;
        // Weight ramps in over along 0.6 to 0.8, stays full up to 1.3, and fades out by 1.7.
        return smooth((along - DEBRIS_FROM) / 0.2) * (1 - smooth((along - DEBRIS_FULL) / (DEBRIS_TO - DEBRIS_FULL)))
                * (1 - smooth(across / half));
    }
    /** Deterministic roll in [0,1) from the position, salted by {@code k}. */
    private double roll(int k) {
        long h = Float.floatToIntBits(u) * -7046029254386353131L ^ Float.floatToIntBits(v) * -4417276706812531889L ^ (long) k * -7723592293110705685L;
        h = (h ^ (h >>> 31)) * -4658895280553007687L;
        return ((h ^ (h >>> 29)) & 0xFFFFFF) / 16777216.0;
    }

    /** Surface height in metres at this offset for the given morphology style. */
    public float surfaceMetres(double dx, double dz, int style) {
        double d = Math.hypot(dx, dz);
        if (style == ROUND) return surfaceMetres(d);
        double a = Math.atan2(dz, dx);
        // angular scaling of the footprint radius
        double lobes = 1 + (0.25 + 0.2 * roll(1)) * (0.5 * Math.cos(a - 7 * roll(2))
                + 0.3 * Math.cos(2 * a - 7 * roll(3)) + 0.2 * Math.cos(3 * a - 7 * roll(4)));
        if (style >= NATURAL) {
            lobes += (0.06 + 0.06 * roll(15)) * (Math.cos(4 * a - 7 * roll(16))
                    + 0.7 * Math.cos(5 * a - 7 * roll(17)) + 0.5 * Math.cos(6 * a - 7 * roll(18)));
            // elliptical stretch along a rolled axis
            double along = a - Math.PI * roll(19);
            double stretch = 1 + 0.6 * roll(20);
            // Dividing by this ellipse term scales lobes by sqrt(stretch) along the rolled axis
            // and by 1/sqrt(stretch) across it. stretch lies in [1,1.6).
            lobes /= Math.sqrt(Math.cos(along) * Math.cos(along) / stretch + stretch * Math.sin(along) * Math.sin(along));
        }
        // The lobe amplitudes keep lobes above about 0.28, so the divisor stays positive. Clamping
        // t to 1 keeps everything beyond the footprint at base height.
        double t = Math.min(1, d / (radiusBlocks() * (0.8 + 0.5 * roll(5)) * lobes));
        // A hotspot exponent above 1 gives a broad, flat summit. An arc exponent below 1 gives a
        // steep peak.
        double drop = hotspot ? Math.pow(t, 1.6 + 0.8 * roll(6)) : Math.pow(t, 0.4 + 0.35 * roll(6));
        float b0 = Terrain.defaultBlocks(baseMetres);
        float b1 = Terrain.defaultBlocks(baseMetres + riseMetres());
        if (style == TUYA) {
            // flat top with a slight central dip, steep flank, then a concave foot
            drop = t < TUYA_TOP ? 0.04 * t / TUYA_TOP + 0.06 * Math.max(0, 1 - t / 0.12)
                    : t < TUYA_FOOT ? 0.04 + 0.78 * smooth((t - TUYA_TOP) / 0.2) : 0.82 + 0.18 * Math.pow((t - TUYA_FOOT) / 0.35, 0.6);
            // A tuya's rise is capped at TUYA_ICE metres, whatever riseMetres gives.
            b1 = Terrain.defaultBlocks(baseMetres + Math.min(riseMetres(), TUYA_ICE));
            return Terrain.defaultMetres(b0 + (b1 - b0) * (float) (1 - drop));
        }
        double scar = 0;
        if (scarred()) {
            boolean blast = style >= BLOWN && blown();
            double rel = a - 2 * Math.PI * roll(8);
            if (style == VARIED) {
                // IEEEremainder wraps the angle into [-pi,pi], so the notch is centred on the scar
                // azimuth and fades out by SCAR_HALF radians.
                scar = SCAR_DEPTH * (1 - smooth(Math.abs(Math.IEEEremainder(rel, 2 * Math.PI)) / SCAR_HALF))
                        * (1 - smooth(t / 0.7));
            } else {
                // On the scar side this is the perpendicular distance to the scar axis, giving a
                // straight-sided channel. Behind the centre, the full distance is used.
                double side = Math.cos(rel) > 0 ? Math.abs(d * Math.sin(rel)) : d;
                scar = (blast ? BLAST_DEPTH : SCAR_DEPTH)
                        * (1 - smooth(side / ((blast ? BLAST_WIDTH : SCAR_WIDTH) * radiusBlocks())))
                        * (1 - smooth(t / 0.7));
            }
        }
        // The scar takes a share of the rise and vanishes from t = 0.7 outward, so the edge of the
        // footprint stays at base height.
        return Terrain.defaultMetres(b0 + (b1 - b0) * (float) (1 - drop - scar));
    }

    /** Smoothstep on [0,1]. */
    private static double smooth(double x) {
        x = Math.clamp(x, 0.0, 1.0);
        return x * x * (3 - 2 * x);
    }

    /** Radial surface height in metres at distance {@code d}: parabolic shields, square-root arcs. */
    public float surfaceMetres(double d) {
        double t = Math.min(1, d / radiusBlocks());
        return (float) (baseMetres + riseMetres() * (1 - (hotspot ? t * t : Math.sqrt(t))));
    }
}

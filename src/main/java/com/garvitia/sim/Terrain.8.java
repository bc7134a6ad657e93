package com.garvitia.sim;
import java.util.Arrays;

public final class Terrain {

    /** Base radius of each cenote shape, indexed by kind. */
    static final float[] CENOTE_SIZE = {2.5f, 7.0f, 10.0f, 7.0f};

    public final PlanetData data;
    public final int zoom;
    public final int blocksPerCell;
    private final int span;
    private final int w;
    private final int h;
    private final float[] groundY;
    private final float[] lakes;
    /** Lake surface per cell, {@code NaN} where there is none. */
    private final float[] lakeY;
    private final int originX;
    private final int originY;

    public record Column(int ground, int water, int lava, int ice, Biome biome, int fold, boolean volcanic, Rock rock,
            Cover cover) {
        public static final int NO_WATER = Integer.MIN_VALUE;
    }

    private final boolean organic;
    private final boolean gullies;
    private final boolean wetGorges;
    private final boolean maars;
    private final boolean oases;
    private final boolean variedCenotes;
    private final boolean[] glacialHead;         // first cell of a flowing glacier
    private final boolean[] glacialEnd;          // last glacier cell before open land
    private final CellMap<Horn> hornsByCell = new CellMap<>();
    private final float[] cliffy;                // hard, hilly coast
    private final float[] barriers;              // soft, low, warm coast with barrier islands
    private final float[] riverLevel;            // the water surface each cell's river carries
    private final int[] mainDonor;               // each land cell's dominant upstream neighbour
    private final float[] oasisField;

    private int channelDepth(double x, double z, float fromAxis, float half) {
        // Depth is zero outside the half width. Without organic beds it is a flat half / 4, capped
        // at 5.
        return fromAxis >= half ? 0 : organic ? bedDepth(x, z, fromAxis, half) : (int) Math.min(5.0f, half / 4.0f);
    }

    /** Parabolic cross-section with noisy pools and riffles along the bed. */
    private int bedDepth(double x, double z, float fromAxis, float half) {
        // The profile is 1 on the axis and falls to 0 at the edge.
        float across = 1.0f - fromAxis / half * (fromAxis / half);
        // With half 9 this is 4.5. The cap of 12 is reached at half 31.5.
        float deepest = Math.min(12.0f, 1.5f + half / 3.0f);
        float pools = 1.0f + 0.45f * fine(x, z, 64, 28) + 0.2f * fine(x, z, 16, 29);
        return Math.max(0, Math.round(across * deepest * pools));
    }

    private record Horn(double x, double z, double angle, float height) {}

    /** Marks glacier heads and ends, and registers horns on high ice-covered summits. */
    private void glacialForms() {
        for (int c = 0; c < w * h; c++) {
            if (data.ice[c] == 0 || data.flow[c] <= 20.0f) continue;
            int up = mainDonor[c];
            int r = data.receiver[c];
            // A head is where there is no main donor, or where the donor is not a flowing glacier
            // (ice with flow over 20).
            glacialHead[c] = up < 0 || data.ice[up] == 0 || data.flow[up] <= 20.0f;
            // An end is where the receiver is land at or above sea level with no ice.
            glacialEnd[c] = r >= 0 && data.metres[r] >= 0.0f && data.ice[r] == 0;
        }
        for (int c = 0; c < w * h; c++) {
            if (data.ice[c] == 0 || data.metres[c] < 2500.0f) continue;
            // A horn needs to be the strict maximum of its 5x5 neighbourhood.
            boolean top = true;
            for (int dy = -2; dy <= 2 && top; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    // Equal heights disqualify the cell, so a flat summit gets no horn.
                    if ((dx != 0 || dy != 0) && data.metres[cell(c % w + dx, c / w + dy)] >= data.metres[c]) {
                        top = false;
                    }
                }
            }
            if (top) {
                Horn horn = new Horn(wrapBlocks((c % w - originX) * 32), (c / w - originY) * 32,
                        hash01(c) * Math.PI / 2.0, 60.0f);
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        // The horn is registered in all 25 neighbourhood cells, so a lookup from
                        // any of them finds it.
                        hornsByCell.add(cell(c % w + dx, c / w + dy), horn);
                    }
                }
            }
        }
    }

    /** Flags land cells as cliff or barrier coast, then spreads the flags onto the adjacent sea. */
    private void coastTypes() {
        for (int g = 0; g < w * h; g++) {
            if (data.metres[g] < 0.0f) continue;
            Rock r = Rock.of(data.rock[g]);
            // A cell cannot be both cliff and barrier, because the two tests need hard and not
            // hard rock.
            boolean hard = r == Rock.CRATON || r == Rock.OROGEN || r == Rock.ARC || r == Rock.OCEANIC;
            float hills = 0.0f;
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    // hills is the highest ground in the 5x5 block around the cell.
                    hills = Math.max(hills, data.metres[cell(g % w + dx, g / w + dy)]);
                }
            }
            if (hard && hills > 250.0f) {
                cliffy[g] = 1.0f;
            }
            if (!hard && hills < 120.0f && data.temperature[g] > 0.0f) {
                barriers[g] = 1.0f;
            }
        }
        for (float[] f : new float[][] {cliffy, barriers}) {
            // Spreading reads from a copy holding only land flags, so a flag moves one cell
            // offshore and does not chain from sea cell to sea cell.
            float[] src = f.clone();
            for (int g = 0; g < w * h; g++) {
                if (data.metres[g] >= 0.0f) continue;
                int x = g % w;
                int y = g / w;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        f[g] = Math.max(f[g], src[cell(x + dx, y + dy)]);
                    }
                }
            }
            // Blurring turns the 0/1 flags into a gradient.
            blur3x3(f);
        }
    }

    private boolean crag(double x, double z, float e) {
        // The threshold is lowest at e 0.5, where it is -0.6. At e 0.25 or 0.75 it is 0.4.
        return fine(x, z, 32, 78) > 4.0f * Math.abs(e - 0.5f) - 0.6f;
    }

    /** River surface per cell, lowest first, cutting gorges into dry (or, where enabled, steep) uplands. */
    private void canyons() {
        Integer[] byHeight = new Integer[w * h];
        for (int g = 0; g < byHeight.length; g++) {
            byHeight[g] = g;
        }
        // Cells are visited lowest ground first, so a receiver that lies lower than its donor
        // already has its river level when the donor reads it. Arrays.sort on objects is stable,
        // so ties keep index order.
        Arrays.sort(byHeight, (a, b) -> Float.compare(groundY[a], groundY[b]));
        for (int g : byHeight) {
            int r = data.receiver[g];
            if (!Float.isNaN(lakeY[g])) {
                riverLevel[g] = Math.max(groundY[g], lakeY[g]);
                continue;
            }
            float below = r >= 0 ? Math.max(riverLevel[r], 62.0f) : groundY[g];
            float level = Math.max(groundY[g], below);
            float rain = data.precipitation[g];
            if (r >= 0 && data.flow[g] >= 50.0f && groundY[g] > 78.0f && (rain < 400.0f || wetGorges)
                    && data.ice[g] == 0) {
                // A cut of 0.8 of the height above 78 is wanted, capped at 50. Ground at 128 wants
                // 40, and the cap is reached at ground 140.5.
                float want = Math.min(50.0f, 0.8f * (groundY[g] - 63.0f - 15.0f));
                // The argument is 1 at rain 250 and 0 at rain 400, so wetter cells rely on the
                // steepness branch below.
                float dry = smoothstep((400.0f - rain) / 150.0f);
                float big = smoothstep(data.flow[g] / 200.0f);
                float cut = want * dry * big;
                if (wetGorges && (data.rock[g] == Rock.BASIN.ordinal() || data.rock[g] == Rock.OROGEN.ordinal())) {
                    float steep = smoothstep((groundY[g] - groundY[r] - 2.0f) / 2.0f);
                    cut = Math.max(cut,
                            Math.min(want, Math.max(want * steep * big, groundY[r] - riverLevel[r] - 3.0f)));
                }
                // The level never drops below the downstream surface, so river levels never fall
                // going downstream.
                level = Math.max(below, groundY[g] - cut);
            }
            riverLevel[g] = level;
        }
    }

    /** Shapes the shoreline: cliffs with sea stacks on hard coasts, sand bars and lagoons on soft ones. */
    private float coast(double x, double z, double u, double v, float shore, float natural) {
        float cliff = cubic(cliffy, u, v) * smoothstep((noise(x, z, 256, 31) + 0.35f) / 0.3f);
        float inland = cubic(groundY, u, v) - 63.0f;
        float barrier = cubic(barriers, u, v) * (1.0f - cliff) * smoothstep(noise(x, z, 512, 36) * 2.0f);
        // inland is floored at 15 so that low land still gets a visible cliff.
        inland = Math.max(inland, 15.0f);
        if (cliff > 0.05f) {
            float height = Math.min(30.0f * cliff * (0.7f + 0.3f * noise(x, z, 64, 35)), inland);
            if (shore > 0.0f) {
                // On land the cliff rises to full height over the first 0.03 of shore.
                return Math.max(natural, 62.0f + height * smoothstep(shore / 0.03f));
            }
            // Sea stacks stand within 0.12 offshore, where fine noise exceeds 0.72.
            if (-shore < 0.12f && fine(x, z, 16, 32) > 0.72f) {
                return 62.0f + 0.8f * height;
            }
            return Math.min(natural, 61.0f - 8.0f * cliff * smoothstep(-shore / 0.05f));
        }
        if (barrier > 0.3f && shore < 0.0f) {
            float out = -shore;
            // The sand bar lies 0.17 to 0.27 offshore at 63.5 to 65. Inside it the lagoon sinks to
            // at most 59.5.
            if (Math.abs(out - 0.22f) < 0.05f && noise(x, z, 128, 33) > -0.55f) {
                return 63.5f + 1.5f * Math.max(0.0f, fine(x, z, 16, 34));
            }
            if (out < 0.22f) {
                return Math.min(natural, 61.0f - 1.5f * smoothstep(out / 0.22f));
            }
        }
        return natural;
    }

    /** Gully depth: runnels aligned down the local slope, deeper on steeper and higher ground. */
    private float gullies(double x, double z, double u, double v, float above) {
        double e = 0.05;
        // These are central differences over 0.05 of a cell, divided by blocksPerCell, giving the
        // rise per block.
        double gu = (cubic(groundY, u + e, v) - cubic(groundY, u - e, v)) / (2.0 * e * blocksPerCell);
        double gv = (cubic(groundY, u, v + e) - cubic(groundY, u, v - e)) / (2.0 * e * blocksPerCell);
        double steep = hyp(gu, gv);
        // Near-flat ground is skipped before dividing by steep.
        if (steep < 0.05) {
            return 0.0f;
        }
        // (px, pz) is the unit vector perpendicular to the gradient.
        double px = -gv / steep;
        double pz = gu / steep;
        // Depth reaches its cap of 12 at slope 0.25 and fades in as above goes from 20 to 60.
        float depth = (float) Math.min(12.0, 12.0 * steep * 4.0) * smoothstep((above - 20.0f) / 40.0f);
        return depth * (gullyWaves(x, z, px, pz, 64, 60) + 0.35f * gullyWaves(x, z, px, pz, 16, 61));
    }

    private final ThreadLocal<long[]> lastSpring = ThreadLocal.withInitial(() -> new long[] {Long.MIN_VALUE, 0L});

    /** Level of a spring at the site, or {@code Integer.MIN_VALUE} where the site is wet or its rim uneven. */
    private int springLevel(int key, double px, double pz, double size) {
        // This is a one-entry cache per thread, keyed only by the site key. The same key must
        // always come with the same position and size. The initial Long.MIN_VALUE can never equal
        // an int key, so the first call always computes.
        long[] last = lastSpring.get();
        if (last[0] == key) {
            return (int) last[1];
        }
        Column mid = column(px, pz, false);
        int level = mid.ground();
        // Any water, lava or ice at the centre rules out a spring.
        if (mid.water() != Integer.MIN_VALUE || mid.lava() != Integer.MIN_VALUE || mid.ice() != Integer.MIN_VALUE) {
            level = Integer.MIN_VALUE;
        }
        for (int k = 0; k < 8 && level != Integer.MIN_VALUE; k++) {
            double a = k * Math.PI / 4.0;
            int rim = column(px + (size + 1.0) * Math.cos(a), pz + (size + 1.0) * Math.sin(a), false).ground();
            // The rim samples lie one block beyond the size and must be within 1 below to 3 above
            // the centre.
            if (rim < level - 1 || rim > level + 3) {
                level = Integer.MIN_VALUE;
            }
        }
        last[0] = key;
        last[1] = level;
        return level;
    }

    /** Ratio of local rain to the rain the local warmth and summer-rain regime need; 10 where nothing is needed. */
    public float aridity(int realX, int realZ, float y) {
        double x = (double) realX / zoom;
        double z = (double) realZ / zoom;
        double u = warpU(x, z);
        double v = warpV(x, z);
        float t = localTemperature(x, z, u, v, y);
        float rain = bilinear(data.precipitation, u, v)
                * (1.0f + 0.12f * noise(x, z, 256, 24) + 0.06f * noise(x, z, 64, 25));
        float s = bilinear(data.summerRain, u, v);
        // For example, t 15 with summer rain 0.5 needs 300 + 140 = 440, so rain of 220 gives 0.5.
        // need is at most zero only when t is at most zero and s is below 0.3.
        float need = 20.0f * t + (s >= 0.7f ? 280 : s >= 0.3f ? 140 : 0);
        return need <= 0.0f ? 10.0f : rain / need;
    }

    /** Sinkholes and cenotes on a 64-block grid: returns ground, water level and a rubble flag (1 rubble, 2 flooded). */
    private int[] karst(double x, double z, int ground, float rain) {
        int water = Integer.MIN_VALUE;
        int rubble = 0;
        int gx = (int) Math.floor(x / 64.0);
        int gz = (int) Math.floor(z / 64.0);
        int cells = span / 64;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // The x index wraps with floorMod so features repeat across the x seam. This needs
                // span of at least 64, or floorMod divides by zero.
                int key = Math.floorMod(gx + dx, cells) * 7919 + (gz + dz) * 104729;
                if (hash01(key) > 0.35f * smoothstep((rain - 500.0f) / 600.0f)) continue;
                // Each centre sits in the middle 60% of its grid square, so scanning the 3x3
                // neighbourhood finds every feature that can reach this point.
                double px = (gx + dx + 0.2 + 0.6 * hash01(key + 1)) * 64.0;
                double pz = (gz + dz + 0.2 + 0.6 * hash01(key + 2)) * 64.0;
                if (maars && !conesNear(px, pz).isEmpty()) continue;
                double d = hyp(wrapBlocks(x - px), z - pz);
                if (variedCenotes && hash01(key + 5) < 0.4f) {
                    int kind = (int) (4.0f * hash01(key + 6));
                    double r = CENOTE_SIZE[kind] * (0.6 + 0.8 * hash01(key + 3)) / zoom;
                    if (d >= 1.5 * r + 2.0 + 1.0) continue;
                    double a = Math.atan2(z - pz, wrapBlocks(x - px));
                    double shore = cenoteShore(px, pz, r, a);
                    if (d >= shore + 2.0) continue;
                    int lo = karstSite(key, px, pz, r, true);
                    if (lo == Integer.MIN_VALUE) continue;
                    // Kind 2 sits 2 or 3 below the lowest rim. For the others, with a rim at 83,
                    // the base drop is 3 + 0.15 * 20 = 6, scaled by 0.7 to 1.3 to give 4 to 8.
                    // Kind 0 then drops 4 more.
                    int level = lo - (kind == 2 ? 2 + Math.round(hash01(key + 4))
                            : Math.round(Math.min(16.0f, 3.0f + 0.15f * (lo - 63))
                            * (0.7f + 0.6f * hash01(key + 4))) + (kind == 0 ? 4 : 0));
                    // A two-block ring beyond the shore is raised to the water level to form a
                    // lip.
                    if (d >= shore) {
                        ground = Math.max(ground, level);
                        continue;
                    }
                    double t = d / shore;
                    // At the centre the bowl lies 2 to 7 below the level, and it is never less
                    // than 1 deep anywhere inside.
                    int floor = level - Math.max(1,
                            (int) Math.round((2.0f + 5.0f * hash01(key + 9)) * Math.sqrt(1.0 - t * t)));
                    // Kind 2 rises to the rim in a steep outer ring.
                    if (kind == 2 && t > 0.4) {
                        // From t 0.4 to 1 the floor climbs from level - 1 to lo + 1.
                        floor = Math.max(floor,
                                level - 1 + (int) Math.round((lo + 2 - level) * Math.pow((t - 0.4) / 0.6, 1.3)));
                    }
                    // Kind 3 has a collapse ramp on one side.
                    if (kind == 3 && t > 0.3 && Math.cos(a - 2.0 * Math.PI * hash01(key + 10)) > 0.5) {
                        // Inside a 120 degree wedge the ramp rises from level - 1 at t 0.3 to the
                        // rim height at t 1.
                        int ramp = level - 1 + (int) Math.round((lo - level + 1) * (t - 0.3) / 0.7);
                        if (ramp > floor) {
                            floor = ramp;
                            rubble = 1;
                        }
                    }
                    // Odd kinds may keep a rubble mound in the middle.
                    if (kind % 2 == 1 && t < 0.45 && hash01(key + 11) < 0.4f) {
                        // The mound is level + 2 at the centre and level - 6 at t 0.45.
                        int mound = level + 2 - (int) Math.round(8.0 * (t / 0.45) * (t / 0.45));
                        if (mound > floor) {
                            floor = mound;
                            rubble = 1;
                        }
                    }
                    ground = Math.min(ground, floor);
                    // A flooded state overrides a rubble flag set earlier.
                    if (ground < level) {
                        water = level;
                        rubble = 2;
                    }
                } else {
                    double radius = 3.0f + 4.0f * hash01(key + 3);
                    if (d >= radius
                            || variedCenotes && karstSite(key, px, pz, radius, false) == Integer.MIN_VALUE) continue;
                    int depth = 4 + Math.round(8.0f * hash01(key + 4));
                    // The water surface is 4 below the ground and the bottom is depth + 4 below
                    // it.
                    if (!variedCenotes && hash01(key + 5) < 0.4f && rain > 1200.0f) {
                        water = ground - 4;
                        ground -= depth + 4;
                    } else {
                        ground -= Math.round((float) depth * (float) Math.pow(1.0 - d * d / (radius * radius), 0.7));
                    }
                }
            }
        }
        return new int[] {ground, water, rubble};
    }

    /** Distance from a cenote's centre to its ragged shore in direction {@code a}. */
    private double cenoteShore(double px, double pz, double r, double a) {
        return r * (1.0 + 0.3 * fine(px + 12.0 * Math.cos(a), pz + 12.0 * Math.sin(a), 16, 107)
                + 0.15 * fine(px + 6.0 * Math.cos(a), pz + 6.0 * Math.sin(a), 4, 108));
    }

    private final ThreadLocal<long[]> lastKarst = ThreadLocal.withInitial(() -> new long[] {Long.MIN_VALUE, 0L});

    /**
     * Whether a karst feature may sit here: {@code Integer.MIN_VALUE} if not; for a cenote the lowest
     * rim ground, otherwise {@code Integer.MAX_VALUE}.
     */
    private int karstSite(int key, double px, double pz, double r, boolean cenote) {
        // This is a one-entry cache per thread keyed only by the key, so the caller must pass the
        // same r and cenote flag for a given key.
        long[] last = lastKarst.get();
        if (last[0] == key) {
            return (int) last[1];
        }
        double cu = warpU(px, pz);
        double cv = warpV(px, pz);
        // A site needs basin rock, no lake, a river edge at least r + 10 away, and rain of at
        // least 1200 for a cenote or 500 otherwise. The non-cenote pass value is MAX_VALUE so that
        // the rim loop can take minimums.
        int lo = Rock.of(data.rock[cell((int) Math.round(cu), (int) Math.round(cv))]) == Rock.BASIN
                && !(cubic(lakes, cu, cv) > 0.01f) && !(riverAt(px, pz, cu, cv).edge < r + 10.0)
                && !(bilinear(data.precipitation, cu, cv) < (cenote ? 1200.0f : 500.0f)) ? Integer.MAX_VALUE
                : Integer.MIN_VALUE;
        // A cenote's rim must be dry, solid, high enough and clear of rivers all round.
        for (int k = 0; cenote && lo != Integer.MIN_VALUE && k < 16; k++) {
            double a = k * Math.PI / 8.0;
            double s = cenoteShore(px, pz, r, a) + 0.5;
            double sx = px + s * Math.cos(a);
            double sz = pz + s * Math.sin(a);
            Column c = column(sx, sz, false);
            lo = c.water() == Integer.MIN_VALUE && c.lava() == Integer.MIN_VALUE && c.ice() == Integer.MIN_VALUE
                    && c.ground() >= 67 && !(riverAt(sx, sz, warpU(sx, sz), warpV(sx, sz)).edge < 12.0f)
                    ? Math.min(lo, c.ground()) : Integer.MIN_VALUE;
        }
        last[0] = key;
        last[1] = lo;
        return lo;
    }

    /** Ponds and oases on a 128-block grid: returns ground, water level and a greening amount around oases. */
    private int[] pond(double x, double z, int ground) {
        int water = Integer.MIN_VALUE;
        float green = 0.0f;
        int gx = (int) Math.floor(x / 128.0);
        int gz = (int) Math.floor(z / 128.0);
        int cells = span / 128;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int key = Math.floorMod(gx + dx, cells) * 6007 + (gz + dz) * 92639 + 17;
                // This is a loose pre-filter. The real density test comes below, once rain and
                // seep are known.
                if (hash01(key) > (oases ? 0.4f : 0.3f)) continue;
                double px = (gx + dx + 0.2 + 0.6 * hash01(key + 1)) * 128.0;
                double pz = (gz + dz + 0.2 + 0.6 * hash01(key + 2)) * 128.0;
                double d = hyp(wrapBlocks(x - px), z - pz);
                double radius = (4.0f + 6.0f * hash01(key + 3)) / zoom;
                if (d >= (oases ? 80.0f / zoom : radius + 2.0)) continue;
                double cu = warpU(px, pz);
                double cv = warpV(px, pz);
                float wet = bilinear(data.precipitation, cu, cv);
                float seep = oases ? bilinear(oasisField, cu, cv) : 0.0f;
                if (seep == 0.0f && d >= radius + 2.0
                        || hash01(key) > Math.max(0.3f * smoothstep((wet - 450.0f) / 800.0f), 0.4f * seep)
                        || cubic(lakes, cu, cv) > 0.01f || !conesNear(px, pz).isEmpty()
                        || riverAt(px, pz, cu, cv).edge < radius + 2.0 + (seep > 0.0f ? 1 : 4)) continue;
                if (seep > 0.0f) {
                    // The oasis radius is 3 to 14 over zoom. Squaring the hash favours small ones.
                    radius = (3.0f + 11.0f * hash01(key + 3) * hash01(key + 3)) / zoom;
                }
                double shore = seep > 0.0f
                        ? shore(key, px, pz, radius, Math.atan2(z - pz, wrapBlocks(x - px))) : radius;
                int level = pondLevel(key, px, pz, radius, seep > 0.0f);
                if (level == Integer.MIN_VALUE) continue;
                if (seep > 0.0f) {
                    level++;
                }
                if (seep > 0.0f) {
                    green = Math.max(green,
                            900.0f * (1.0f - smoothstep((float) Math.max(0.0, d - shore - 2.0) / (24.0f
                            * (0.25f + 0.75f * (float) Math.sqrt(Math.max(0.0, radius * zoom - 3.0)
                            / 11.0 / oasisStretch(key)) * (0.7f + 0.6f * hash01(key + 9)))
                            * (1.0f + 0.6f * fine(x, z, 32, 103) + 0.25f * fine(x, z, 8, 104))))));
                }
                // This runs after greening because the green extends beyond the water.
                if (d >= shore + 2.0) continue;
                int depth = 2 + Math.round(2.0f * hash01(key + 4));
                if (d >= shore) {
                    // A two-block lip ring is raised to the water level.
                    ground = Math.max(ground, level);
                } else {
                    ground = Math.min(ground,
                            level - Math.max(1,
                            Math.round((float) depth * (float) Math.sqrt(1.0 - d * d / (shore * shore)))));
                    water = level;
                }
            }
        }
        return new int[] {ground, water, Math.round(green)};
    }

    private double oasisStretch(int key) {
        // The stretch ranges from 1 to 4.
        return 1.0f + 3.0f * hash01(key + 7);
    }

    /** Distance from an oasis centre to its shore: a rotated ellipse roughened by noise. */
    private double shore(int key, double px, double pz, double radius, double a) {
        double stretch = oasisStretch(key);
        double along = a - Math.PI * hash01(key + 8);
        double ellipse = radius
                / Math.sqrt(Math.cos(along) * Math.cos(along) / stretch + stretch * Math.sin(along) * Math.sin(along));
        // Noise never shrinks the shore below half the ellipse.
        return ellipse * Math.max(0.5,
                1.0f + 0.45f * fine(px + 16.0 * Math.cos(a), pz + 16.0 * Math.sin(a), 16, 105)
                + 0.2f * fine(px + 8.0 * Math.cos(a), pz + 8.0 * Math.sin(a), 4, 106));
    }

    private final ThreadLocal<long[]> lastPond = ThreadLocal.withInitial(() -> new long[] {Long.MIN_VALUE, 0L});
}

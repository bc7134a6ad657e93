package com.garvitia.sim;

/**
 * A planet's terrain, generated column by column from the planet's cell data with noise detail on top.
 * Coordinates wrap around the planet along x; ground is kept within [-63, 765] and water, lava and ice
 * stay at or below 766.
 */
public final class Terrain {
    /** What, if anything, covers a column's surface. */
    public enum Cover {
        NONE,
        SALT,
        GRAVEL,
        SINTER,
        SPRING,
        CLIFF,
        BANK,
        SCREE,
        POND,
        BARE_ICE,
        MORAINE,
        ASH,
        IGNIMBRITE,
        CHIMNEY,
        CHIMNEY_CAP,
        TRAVERTINE,
        CENOTE
    }

    /** Everything a downstream generator needs about one column. */
    public record Column(int ground, int water, int lava, int ice, Biome biome, int fold, boolean volcanic,
            Rock rock, Cover cover) {
        /** The water level meaning "no water on this column". */
        public static final int NO_WATER = Integer.MIN_VALUE;
    }

    public final PlanetData data;
    public final int zoom;
    public final int blocksPerCell;
    private final int span;
    private final float[] lakes;
    private final int originX, originY;

    private final boolean lowlandRivers;
    private final boolean organic;
    /** Whether the landform shapers (waterfalls, springs, banks, dunes, fans, karst) apply. */
    private final boolean landforms;
    private final boolean richBiomes;
    private final boolean forestVariety;
    private final boolean massifs;
    private final boolean folds;
    private final boolean perchedBanks;
    private final boolean calderas;
    private final boolean simCalderas;
    private final boolean glacierFlow;
    private final boolean seasons;
    public final boolean gentleShores;
    private final boolean ownCraters;
    private final boolean iceSheets;
    private final boolean allTroughs;
    private final boolean nearestLakes;
    private final boolean rampShores;
    public final boolean foldedStrata;
    private final boolean variedShores;
    private final boolean wetBanks;
    private final boolean flowingIce;
    private final boolean baseLevel;
    private final boolean openMouths;
    private final boolean openChannels;
    private final boolean flatOxbows;
    private final boolean deepBraids;
    private final boolean drapedIce;
    private final boolean blurredIce;
    private final boolean wetGorges;
    private final boolean grabens;
    private final float fjordArea;
    private final boolean realCraters;
    private final float[] fjordRim;
    private final boolean baseFade;
    private final boolean smoothCones;
    private final boolean ashFall;
    private final boolean ignimbrites;
    private final float[] tuff;
    private final boolean tongueRivers;
    private final boolean lakeBanks;
    private final boolean flatErgs;
    private final boolean oases;
    private final boolean variedCenotes;

    private final float[] iceTop;
    private final float[] glacier;
    private final boolean[] merged;
    private final boolean[] glacialHead;
    private final boolean[] glacialEnd;
    private final CellMap<Horn> hornsByCell = new CellMap<>();
    private final float[] cliffy;
    private final boolean[] oasisNear;
    private final CellMap<Fan> deltasByCellFans = new CellMap<>();

    static final double FAN_SPREAD = Math.toRadians(75);

    /** A fan of sediment spreading from its apex in a direction. */
    private record Fan(double u, double v, double dirU, double dirV, float radius, float apex) { }

    /** A delta's answer at a point: whether it lies on the plain, in a channel, and how far off the front or axis. */
    private record DeltaSpot(boolean plain, boolean channel, float channelHalf, float beyondFront, float fromAxis) { }

    /** A volcanic cone, its crater and the features around it. */
    private record Cone(Volcano v, double x, double z, float radius, float craterRadius, float craterDepth,
            float height, boolean legacy, boolean caldera, float[][] cinders, boolean collapsed,
            float rim, float lobes, float baseY, float kept, float dome, float domeTop, float[] edge,
            Maar[] maars, int style) {
        /** How far the cone's body reaches: the radius for legacy cones, otherwise scaled by style and lobes. */
        double reach() {
            // Style 5 reaches the full radius times lobes and other styles 0.4 of it: radius 40
            // and lobes 1.5 give 60 or 24 blocks.
            return legacy ? radius : (style == 5 ? 1.0 : 0.4) * radius * lobes;
        }
    }

    /** A coral atoll: a ring reef around a lagoon. */
    private record Atoll(double x, double z, float radius) { }

    /** A maar: a small explosion crater, possibly holding a lake. */
    private record Maar(double x, double z, float r, boolean lake, float[] rim) { }

    /** A horn peak, a square-based spire turned by its angle. */
    private record Horn(double x, double z, double angle, float height) { }

    /** A river at a point: distance to its edge, half width, surface and the reach it belongs to. */
    private record River(float edge, float half, float y, byte ice, float flow, float top, float bottom,
            float t, int cell, float incision) {
        /** This river with its channel widened by {@code k} about its centreline. */
        River widened(float k) {
            // The sentinel is returned as is so that identity checks against NO_RIVER still hold.
            // Otherwise the centreline (edge + half) stays put: edge 3, half 4, k 2 gives edge -1,
            // half 8, centre still 7.
            return this == NO_RIVER ? this
                    : new River(edge - half * (k - 1), half * k, y, ice, flow, top, bottom, t, cell, incision);
        }
    }

    /** The no-river answer, with an edge so far away that edge comparisons need no special case. */
    private static final River NO_RIVER = new River(Float.MAX_VALUE, 0, 0, (byte) 0, 0, 0, 0, 0, -1, 0);

    private Column column(double x, double z, boolean ponds) {
        double u = warpU(x, z), v = warpV(x, z);
        float[] keep = new float[3];
        float natural = surfaceAt(x, z, u, v, keep);
        // The three outputs must be copied out here, because the scree probe below reuses keep and
        // overwrites them.
        float smooth = keep[0];
        float shore = keep[1];
        float rough = keep[2];

        // Scree: on high ground, a spot with a steep rise next to it and no steep drop is marked for scree.
        // With seasons, frost makes the patches more common.
        boolean scree = false;
        // At frost 0.5 the threshold stays 0.1. Frost 1 lowers it to -0.2 (more scree) and frost 0
        // raises it to 0.4.
        float screePatch = seasons ? 0.1f - 0.6f * (frost(u, v, natural) - 0.5f) : 0.1f;
        if (folds && natural > 103 && fine(x, z, 16, 72) > screePatch) {
            double r = 12.0 / zoom;
            float up = 0, down = 0;
            for (int k = 0; k < 4; k++) {
                // The probe samples the four axis neighbours at 12 blocks scaled by zoom.
                double sx = x + (k == 0 ? r : k == 1 ? -r : 0), sz = z + (k == 2 ? r : k == 3 ? -r : 0);
                float d = surfaceAt(sx, sz, Double.NaN, Double.NaN, keep) - natural;
                up = Math.max(up, d);
                down = Math.max(down, -d);
            }
            // Example: a 20-block rise with an 8-block drop qualifies, while a 20-block rise with
            // a 12-block drop does not.
            scree = up > 12 && down < up / 2;
        }

        int ground = Math.round(natural);
        int water = Column.NO_WATER;
        River river;

        int iu = (int) Math.round(u), iv = (int) Math.round(v);
        river = riverAt(x, z, u, v);
        // At or above sea level, hold the ground near a river up to just above its surface, rising with distance.
        if (baseLevel && river != NO_RIVER && river.y >= 63) {
            // A negative edge counts as 0. For a river at 70, 20 blocks out the floor is 73, never
            // above the smoothed surface.
            float floor = Math.min(smooth, river.y + 1 + 0.1f * Math.max(0, river.edge));
            if (baseFade && floor > ground) {
                // The raise is applied in full out to edge 16 and fades over the next 32 blocks.
                floor = ground + (floor - ground) * (1 - smoothstep((river.edge - 16) / 32f));
            }
            ground = Math.max(ground, Math.round(floor));
        }
        River valley = nearestRiver(u, v, (byte) 1, 20f);
        int ry = Math.max((int) Math.floor(river.y), 62);
        int vy = Math.max((int) Math.floor(valley.y), 62);
        int ice = Column.NO_WATER;
        boolean inFjord = false;
        Cover cover = Cover.NONE;
        if (valley != NO_RIVER) {
            float width = 1 + 0.3f * noise(x, z, 256, 10);
            float t = troughFraction(valley, width);
            // With glacier flow, a trough widens where the ground rises high above its floor.
            if (glacierFlow && valley != NO_RIVER) {
                // The ratio of rise to trough width is clamped to [1, 1.5]. Dividing t by it lets
                // the trough reach further out, at most 1.5 times.
                float wide = Math.min(1.5f, Math.max(1f, 1f * (ground - vy - 1) / (troughWidth(valley) * width)));
                t /= wide;
            }
            // Cirque: a bowl at the head of a glacial valley.
            if (landforms && valley.t == 0 && glacialHead[valley.cell]) {
                float bowl = t / 1.4f;
                if (bowl < 1) {
                    // The cubic keeps the floor flat: at half the bowl radius only 1/8 of the
                    // height above the floor remains.
                    ground = Math.min(ground, Math.round(vy + 1 + (ground - vy - 1) * bowl * bowl * bowl));
                }
            }
            // End moraine: a gravel ridge across the valley near the glacier's end.
            if (landforms && t < 1 && valley.t > 0.75f && glacialEnd[valley.cell]) {
                // The ridge peaks at 10 blocks at reach fraction 0.88, falls to zero 0.1 away, and
                // thins toward the walls. Gravel is set only where it raises the ground at least
                // one block.
                float ridge = 10 * smoothstep(1 - Math.abs(valley.t - 0.88f) / 0.1f) * (1 - t * t);
                if (ridge >= 1) {
                    ground += Math.round(ridge);
                    cover = Cover.GRAVEL;
                }
            }
            if (allTroughs) {
                ground = Math.min(ground, troughCut(u, v, ground, width));
            }
            if (t < 1) {
                if (!allTroughs) {
                    ground = Math.min(ground, trough(vy + 1, ground, t));
                }
                // Valley ice: thickness from the glacier along the reach, or else from cold; thinner toward the walls.
                float thick = glacierFlow
                        ? glacier[valley.cell]
                                + valley.t * (glacier[Math.max(0, data.receiver[valley.cell])] - glacier[valley.cell])
                        : Math.min(30, (-1 - temperature(u, v, vy + 1)) * 6);
                if (!iceSheets && valley.ice != 2 && thick > 1 && (glacierFlow || bilinear(data.precipitation, u, v) >= 300)) {
                    // At the walls (t near 1) the ice is half as thick as mid-valley.
                    ice = Math.round(vy + 1 + thick * (1 - 0.5f * t * t));
                }
            }
        }

        // A fjord is searched for only when a valley was found or fjordArea is at least 20.
        River fjord = valley == NO_RIVER && !(fjordArea < 20) ? NO_RIVER
                : nearestRiver(u, v, (byte) 2, fjordArea);
        float tf = troughFraction(fjord, (1 + 0.3f * noise(x, z, 256, 10)) * (fjordRim != null ? 1.4f : 1));
        if (tf < 1) {
            inFjord = fjordRim == null || tf * 2 < 1; // with a rim, only the inner half counts as fjord
            int sea = 61;
            // Without a rim, a flow of 40000 gives depth 16 + 20 = 36, so the floor is at 25.
            if (fjordRim != null) {
                ground = fjordCut(fjord, ground, tf * 2);
            } else {
                // Larger flow cuts a deeper fjord, down to 40 blocks below sea level.
                ground = Math.min(ground, trough(sea - Math.min(40, 16 + 0.1f * (float) Math.sqrt(fjord.flow)), ground, tf));
            }
            // Low valley ice does not reach into the fjord.
            if (fjordArea < 20 && ice != Column.NO_WATER && ice < 87) {
                // This applies only with a small fjord area, and only to ice lower than 87.
                ice = Column.NO_WATER;
            }
        }

        // Waterfalls: on a steep reach the surface steps down at a ledge, and the ground near the river
        // follows the shifted level. Steep reaches become gorges, incised ones canyons, each with its own bank.
        float bank = 8 + 2 * river.half;
        float drop = river.top - river.bottom;
        boolean gorge = false, canyon = false, wetGorge = false;
        if (landforms && !inFjord && river != NO_RIVER) {
            // Drops of 8 or more fall in about 40% of reaches, picked by hash, and drops of 20 or
            // more always fall.
            boolean falls = drop >= 8 && (hash01(river.cell) < 0.4f || drop >= 20);
            if (falls && river.edge < 2 * bank) {
                float side = Math.clamp((river.edge + river.half) / (2 * bank), 0f, 1f);
                float ledge = 0.35f + 0.3f * hash01(river.cell + 1) - 0.12f * (1 - side * side)
                        + 0.05f * noise(x, z, 32, 30) + (river.edge > 0 ? 0.15f : 0);
                // The ease sets how much of the drop is spread over the reach, not the step
                // itself.
                float ease = 0.15f * drop;
                ledge = Math.clamp(ledge, 0.15f, 0.9f);
                // The surface eases down by 15% of the drop on each side of the ledge, and the
                // rest is a single step. For example, top 100 and bottom 80 run 100→97 before the
                // ledge and 83→80 after it, a 14-block fall.
                float level = river.t < ledge
                        ? river.top - ease * river.t / ledge
                        : river.bottom + ease * (1 - river.t) / (1 - ledge);
                // The shift is full within one bank width of the edge and fades to none at two
                // bank widths.
                float shift = (level - river.y) * (1 - smoothstep((river.edge - bank) / bank));
                natural += shift;
                ground += Math.round(shift);
                // The water level follows the stepped surface rather than the reach's straight
                // slope.
                ry = Math.max((int) Math.floor(level), 62);
            }
            gorge = drop >= 12;
            canyon = !gorge && river.incision > 3;
            wetGorge = canyon && wetGorges && data.precipitation[river.cell] >= 400;
            if (gorge) {
                // For example, a gorge with half width 5 has a 10-block bank, while a canyon with
                // half 5 and incision 4 has 28 dry or 15 wet.
                bank = 4 + 1.2f * river.half;
            }
            if (canyon) {
                bank = wetGorge ? 6 + river.half + river.incision : 12 + 2 * river.half + 1.5f * river.incision;
            }
        }

        // Fans: gravel cones sloping down from their apex, within FAN_SPREAD of their direction.
        if (landforms) {
            for (Fan fan : deltasByCellFans.get(cell(iu, iv))) {
                // Only u wraps around the planet, and offsets are converted from cells to blocks.
                double pu = wrapCells(u - fan.u) * blocksPerCell, pv = (v - fan.v) * blocksPerCell;
                double d = hyp(pu, pv);
                // Taking atan2 of the cross and dot products gives the unsigned angle, 0 to π,
                // between the offset and the fan's direction.
                double angle = Math.abs(Math.atan2(pu * fan.dirV - pv * fan.dirU, pu * fan.dirU + pv * fan.dirV));
                if (d >= fan.radius || angle > FAN_SPREAD) {
                    continue;
                }
                // The fan drops 0.12 per block from its apex and up to 6 more toward its side
                // limits at the outer rim.
                float top = fan.apex - 0.12f * (float) d
                        - 6 * smoothstep((float) (angle / FAN_SPREAD)) * (float) (d / fan.radius);
                if (top > ground) {
                    ground = Math.round(top);
                    natural = Math.max(natural, top);
                    cover = Cover.GRAVEL;
                }
            }
        }

        // Braided rivers: icy or seasonally flooding rivers outside valley ice, fjords and gorges run
        // twice as wide over gravel.
        boolean inRiver = false;
        boolean braided = landforms && river != NO_RIVER
                && (data.ice[river.cell] != 0 || seasons && seasonalFloods(river)) && ice == Column.NO_WATER
                && (!iceSheets || !(glacier[river.cell] > 1)) && !inFjord && !gorge;
        if (braided) {
            river = river.widened(2);
            // The bank is recomputed from the doubled half width.
            bank = 8 + 2 * river.half;
        }

        // Close to the shore the river surface drops to sea level; the banks keep the earlier level.
        int bankRy = ry;
        if (simCalderas && shore < 0.2f) {
            ry = 62;
        }

        if (!inFjord && river.edge < bank && natural >= 62) {
            float low = landforms ? lowland(u, v) : 0;
            if (river.edge <= 0 && braided) {
                // Braided bed: gravel bars between wet channels.
                boolean bar = fine(x, z, 16, 43) + 0.5f * fine(x, z, 64, 44) > 0.25f;
                int core = deepBraids ? channelDepth(x, z, river.edge + river.half, river.half / 2f) : 0;
                // A bar sets the ground equal to the water level, so the water check further down
                // clears it and the bar stands dry.
                ground = Math.min(ground, core > 0 ? ry - 1 - core : bar ? ry : ry - 1);
                water = ry;
                cover = Cover.GRAVEL;
                inRiver = true;
            } else if (river.edge <= 0) {
                ground = Math.min(ground, ry - 1
                        - (organic ? bedDepth(x, z, river.edge + river.half, river.half) : (int) Math.min(5, river.half / 4)));
                water = ry;
                inRiver = true;
            } else {
                // Banks: the ground climbs from the lip to its own height across the bank.
                float e = river.edge / bank;
                float s = gorge ? (float) Math.sqrt(e)
                        : canyon && !wetGorge ? benches(e) : smoothstep(e);
                // On steep reaches the lip is raised in proportion to the drop per block of cell.
                int lip = landforms ? bankRy + Math.round(1.5f * drop / blocksPerCell * zoom) : ry + 1;
                float down = perchedBanks ? smoothstep((river.edge - 4) / Math.max(1, bank - 4)) : 0;
                // The perched curve is used only where the ground lies below the lip and massifs
                // are on; otherwise the bank shape s is used.
                ground = Math.round(lip + (ground < lip && massifs ? down : s) * (ground - lip));
                if (landforms && (gorge || canyon) && (!wetGorge || crag(x, z, e))) {
                    cover = Cover.CLIFF;
                } else if (landforms && ground <= ry + 3 && river.edge < 4) {
                    cover = Cover.BANK;
                }
                // Oxbow lakes beside large lowland rivers.
                if (low > 0.5f && river.flow > 300 && river.edge > 3 && river.edge < 0.8f * bank && fine(x, z, 64, 48) > 0.35f
                        && (!flatOxbows || ground <= ry + 2) && oxbowAt(x, z, u, v).edge < 0) {
                    ground = ry - 2;
                    water = ry;
                }
            }
        } else if (openChannels && !inFjord && river.edge <= 0) {
            // A channel below sea level keeps its bed under the sea.
            ground = Math.min(ground,
                    61 - (braided && deepBraids ? channelDepth(x, z, river.edge + river.half, river.half / 2f)
                            : organic ? bedDepth(x, z, river.edge + river.half, river.half)
                            : (int) Math.min(5, river.half / 4)));
        } else if (openMouths && !inFjord && river.edge < 4 && ground == 62) {
            // Open the river mouth to the sea.
            ground = 61;
        }

        // Deltas: channels across the plain, marsh on it, and shallows beyond its front.
        boolean marsh = false;
        DeltaSpot delta = lowlandRivers && !inFjord ? deltaAt(x, z, u, v) : null;
        if (delta != null && ground <= 65) {
            if (delta.plain && delta.channel) {
                ground = Math.min(ground, 61 - (organic ? bedDepth(x, z, delta.fromAxis, delta.channelHalf)
                        : (int) (delta.channelHalf / 4)));
                water = 62;
            } else if (delta.plain) {
                ground = Math.max(ground, fine(x, z, 32, 15) > 0.45f ? 61 : 63);
                marsh = true;
            } else {
                // For example, 20 blocks beyond the front the ground is held at least at 56.
                ground = Math.max(ground, 61 - Math.round(delta.beyondFront / 4));
            }
        }

        // Lakes: the level of the lake here, optionally taken from the nearest lake with its sill.
        float lakeness = cubic(lakes, u, v);
        float rain = bilinear(data.precipitation, u, v);
        // A lake level is read only above lakeness 0.02; nearest-lake mode replaces it and
        // supplies the sill.
        float ly = lakeness > 0.02f ? lakeLevel(iu, iv) : Float.NaN;
        float sill = Float.NaN;
        if (nearestLakes && !Float.isNaN(ly)) {
            float[] near = nearestLake(u, v);
            ly = near[0];
            sill = near[1];
        }
        if (!Float.isNaN(ly)) {
            // With lake banks, a column right beside a river is held to just below the river's surface.
            int[] lake = lakeShore(lakeness, rain, ly, sill, ground, water,
                    lakeBanks && river.edge > 0 && river.edge < 1.5f ? ry - 1 : Column.NO_WATER);
            ground = lake[0];
            water = lake[1];
            if (lake[2] != 0) {
                cover = Cover.SALT;
            }
        }

        // Ergs: dunes on dry, uncovered land, growing with aridity.
        if (landforms && !flatErgs && water == Column.NO_WATER && rain < 250 && ground > 64 && cover == Cover.NONE) {
            float erg = smoothstep((250 - rain) / 100f) * smoothstep(noise(x, z, 512, 40) * 2 + 0.3f);
            if (erg > 0) {
                // Stretching x by 4 lines the crests up along z, and cubing sharpens them. Full
                // aridity adds up to about 10.5 blocks.
                float crest = 1 - Math.abs(noise(4 * x, z, 128, 41));
                float small = 1 - Math.abs(fine(x, z, 16, 42));
                ground += Math.round(erg * (9 * crest * crest * crest + 1.5f * small));
            }
        }

        // Volcanic cones: their bodies, craters, cinder cones, lava flows, hot springs and maars.
        int lava = Column.NO_WATER;
        boolean volcanic = false, crater = false;
        for (Cone c : conesNear(x, z)) {
            double d = hyp(wrapBlocks(x - c.x), z - c.z);
            // With landforms, the search also covers up to 8 blocks past the radius, where springs
            // and tongues sit.
            if (d >= (landforms ? c.radius + 8.0 : c.reach())) {
                continue;
            }
            double dc = craterDistance(c, x, z, d);
            float rim = dc < c.craterRadius ? craterRim(c) : 0;
            // A caldera's pool stands 35% of the depth below the rim and other craters 60%.
            float pool = rim - c.craterDepth * (c.caldera ? 0.35f : 0.6f);
            float wobble = rough * (1 + 0.02f * c.height);
            if (d < c.craterRadius && c.caldera) {
                // Caldera: a wide floor with walls rising toward the rim.
                float wall = smoothstep((float) (d / c.craterRadius - 0.7f) / 0.3f);
                float floor = rim - c.craterDepth;
                ground = Math.round(floor + c.craterDepth * wall * wall + wobble * (0.3f + 0.7f * wall));
                // Half of the calderas hold an off-centre rise on their floor.
                if (hash01(Math.round(c.v.u() * 7919) ^ Math.round(c.v.v() * 104729) + 5) < 0.5f) {
                    double ia = Math.TAU * hash01(Math.round(c.v.u() * 31) + 7);
                    double ix = c.x + 0.4 * c.craterRadius * Math.cos(ia);
                    double iz = c.z + 0.4 * c.craterRadius * Math.sin(ia);
                    double e = hyp(wrapBlocks(x - ix), z - iz);
                    double ir = 0.3 * c.craterRadius;
                    if (e < ir) {
                        // The rise is centred 0.4 crater radii from the middle, spans 0.3 radii,
                        // and peaks at 0.8 of the depth.
                        ground = Math.max(ground, Math.round(floor + c.craterDepth * 0.8f * (float) (1 - e / ir)));
                    }
                }
            } else if (dc < c.craterRadius && (realCraters || !ownCraters
                    || !(ground > coneY(c, x, z) + 4 + (rampShores ? c.craterDepth : 0)))
                    && !drowned(c)) {
                ground = pit(c, x, z, dc, ground, rim, wobble);
            } else if (d < c.reach() && !simCalderas) {
                // The cone's flank, fading out toward the edge of its reach for non-legacy cones.
                float s = coneY(c, d) + wobble;
                // Non-legacy flanks blend into the ground over the last tenth of the radius.
                float fade = c.legacy ? 1 : smoothstep((float) ((c.reach() - d) / (0.1 * c.radius)));
                if (s > ground) {
                    ground = Math.round(ground + fade * (s - ground));
                }
            }
            ground = Math.max(ground, domeY(c, x, z));
            // Cinder cones, kept off rivers and water.
            for (float[] k : c.cinders) {
                double e = hyp(wrapBlocks(x - k[0]), z - k[1]);
                double cr = 0.3 * k[2];
                if (e >= k[2] || river.edge < 4 || water != Column.NO_WATER) {
                    continue;
                }
                // k holds x, z, radius and height. The outside rises linearly to the full height
                // at 0.3 radius, and the inside dips to 0.6 of it at the centre.
                float rise = e < cr ? k[3] - 0.4f * k[3] * (1 - (float) (e * e / (cr * cr)))
                        : k[3] * (float) ((k[2] - e) / (k[2] - cr));
                ground += Math.round(rise);
                volcanic = true;
            }
            // Volcanic ground around the cone, wider for active volcanoes.
            volcanic |= d < c.radius * ((c.v.active() ? 0.35 : 0.12) + 0.08 * noise(x, z, 64, 7));
            // Lava tongues reaching out from an active cone's crater in noisy directions.
            if (landforms && c.v.active() && d > c.craterRadius) {
                double a = Math.atan2(z - c.z, wrapBlocks(x - c.x)) + 0.35 * noise(x, z, 64, 51) + 0.15 * noise(x, z, 32, 52);
                // Sampling on a circle of radius 40 makes the value depend only on direction,
                // giving radial tongues that reach 0.35 to 0.8 of the radius.
                float tongue = noise(40 * Math.cos(a), 40 * Math.sin(a), 16, 50);
                float reach = (float) (c.radius * (0.35 + 0.45 * Math.pow(Math.max(0, tongue), 0.7)));
                if (tongue > 0.15f && d < reach) {
                    volcanic = true;
                    if (!tongueRivers || water == Column.NO_WATER) {
                        ground += Math.round(2 * smoothstep((tongue - 0.15f) / 0.2f));
                    }
                }
            }

            // Hot springs on the flanks of active or young hotspot volcanoes: at most one per 32-block
            // cell, a spring pool (sometimes a deep geyser vent) ringed by sinter.
            if (ponds && landforms && (c.v.active() || c.v.hotspot() && c.v.age() < 80) && ground > 65) {
                int gx = (int) Math.floor(x / 32), gz = (int) Math.floor(z / 32);
                // Only x wraps, so the cell column is folded by floorMod and a cell across the
                // seam keeps the same key.
                int cells = span / 32;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int key = Math.floorMod(gx + dx, cells) * 7919 + (gz + dz) * 104729 + 17;
                        // About 30% of cells hold a spring candidate.
                        if (hash01(key) > 0.3f) {
                            continue;
                        }
                        double px = (gx + dx + 0.5) * 32, pz = (gz + dz + 0.5) * 32;
                        double out = hyp(wrapBlocks(px - c.x), pz - c.z);
                        if (noise(px, pz, 256, 53) < 0.35f || out < 0.3 * c.radius || out > c.radius - 8) {
                            continue;
                        }
                        double r = hyp(wrapBlocks(x - px), z - pz);
                        double size = 2.5 + 2.5 * hash01(key + 1);
                        if (r >= size + 2) {
                            continue;
                        }
                        int level = gentleShores ? springLevel(key, px, pz, size)
                                : Math.round(landAt(px, pz));
                        if (level == Column.NO_WATER || level <= 65 || nearCrater(px, pz)) {
                            continue;
                        }
                        if (r < size) {
                            // A geyser appears in about 20% of springs, only within 1.2 blocks of
                            // the centre.
                            boolean geyser = hash01(key + 2) < 0.2f && r < 1.2;
                            ground = level - (geyser ? 6 : 2);
                            water = level;
                            cover = Cover.SPRING;
                        } else {
                            ground = Math.max(ground, level + 1);
                            cover = Cover.SINTER;
                        }
                    }
                }
            }

            // A crater below its pool level fills: with lava if active and above sea level, else with water.
            if (dc < c.craterRadius && ground < pool && !drowned(c)
                    && (!(c.dome > 0) || !c.v.active())) {
                crater = true;
                if (c.v.active() && pool > 63) {
                    // The pool level is truncated toward zero.
                    lava = (int) pool;
                } else {
                    water = Math.max(water, (int) pool);
                }
            }

            // Maars: small craters, with a lake where their level stands above the ground.
            for (Maar m : c.maars) {
                ground = maar(m, x, z, ground);
                int level = maarLake(m, x, z);
                // A maar lake never replaces water already set.
                if (level > ground && water == Column.NO_WATER) {
                    water = level;
                }
            }
        }
        // Karst: sinkholes on dry, wet-climate ground away from rivers.
        if (landforms && water == Column.NO_WATER && ground > 66
                && (variedCenotes
                        ? ponds && rain > 400 && river.edge > 10
                        : rain > 500 && river.edge > 10 && lakeness < 0.01f
                                && Rock.of(data.rock[cell((int) Math.round(u), (int) Math.round(v))]) == Rock.BASIN)) {
            int[] k = karst(x, z, ground, rain);
            ground = k[0];
            water = k[1];
            if (k[2] != 0) {
                cover = k[2] == 1 ? Cover.SCREE : Cover.CENOTE;
            }
        }

        // Ponds in wet climates or near oases.
        float spring = 0; // added to the bank wetness passed to the biome
        if (ponds && folds && water == Column.NO_WATER && lava == Column.NO_WATER && ice == Column.NO_WATER
                && (rain > 360 || oases && oasisNear[cell((int) Math.round(u), (int) Math.round(v))])) {
            int[] p = pond(x, z, ground);
            ground = p[0];
            if (p[1] != Column.NO_WATER) {
                water = p[1];
                cover = Cover.POND;
            }
            spring = p[2];
        }
        // Horns: square-based spires rising to their peak, kept out of filled craters when calderas are on.
        if (landforms && (!calderas || !crater)) {
            // Horns are bucketed in 32-block cells offset by the origin.
            for (Horn horn : hornsByCell.get(cell((int) Math.floor(originX + 0.5 + x / 32), (int) Math.floor(originY + 0.5 + z / 32)))) {
                if (realCraters && hornOnCrater(horn)) {
                    continue;
                }
                double dx = wrapBlocks(x - horn.x), dz = z - horn.z;
                double ca = Math.cos(horn.angle), sa = Math.sin(horn.angle);
                // This is the larger of the two rotated axis distances, so the base is a square
                // 144 blocks across.
                double face = Math.max(Math.abs(dx * ca + dz * sa), Math.abs(dz * ca - dx * sa)) / 72;
                if (face < 1) {
                    ground += Math.round(horn.height * (float) Math.pow(1 - face, 1.6));
                    if (!nearestLakes) {
                        // A horn clears water unless nearest-lake mode is on.
                        water = Column.NO_WATER;
                    }
                }
            }
        }
        // Atolls: a reef ring just above sea level around a lagoon, sloping down outside the ring.
        for (Atoll a : atollsNear(x, z)) {
            double d = hyp(wrapBlocks(x - a.x), z - a.z);
            double ring = a.radius * (1 + 0.15 * noise(x, z, 64, 37));
            float half = 5 * (1 + 0.4f * noise(x, z, 32, 38));
            float off = (float) Math.abs(d - ring);
            if (off < half) {
                // The reef sits at 64, or 61 where awash.
                ground = fine(x, z, 32, 39) > -0.25f ? 64 : 61; // reef, partly awash
            } else if (d < ring) {
                ground = 59 - Math.round(3 * smoothstep((off - half) / 20)); // lagoon floor
            } else if (off < half + 12) {
                // Outside the ring the slope falls 2 per block for 12 blocks, never lowering the
                // ground.
                ground = Math.max(ground, 61 - Math.round(2 * (off - half)));
            }
        }
        // The order matters here: lava is dropped if it is not above the ground, surviving lava
        // then clears water, and only after that is water checked against the ground.
        if (lava != Column.NO_WATER && lava <= ground) {
            lava = Column.NO_WATER;
        }
        // Lava takes the column over water.
        if (lava != Column.NO_WATER) {
            water = Column.NO_WATER;
        }
        if (water != Column.NO_WATER && water <= ground) {
            water = Column.NO_WATER;
        }

        // Ice sheets: the sheet's top, thinned by summer warmth, near lakes and by crater heat.
        if (iceSheets) {
            float top = cubic(iceTop, u, v);
            if (drapedIce && !blurredIce) {
                top = Math.min(top, ground + 12);
            }
            if (top > ground + 1) {
                float summer = temperature(u, v, ground) + bilinear(data.amplitude, u, v);
                // The ice is full at a summer of 11 or less and gone at 15.
                top = ground + (top - ground) * smoothstep((15 - summer) / 4);
            }
            // Near a lake the ice comes down to a few blocks above its level.
            if (rampShores && !Float.isNaN(ly) && top > ly + 4) {
                // Since 0.15 - 0.13 = 0.02, the pull toward the lake level blends in between
                // lakeness 0.15 and 0.02, the threshold at which a lake level is read at all.
                top = ly + 4 + (top - ly - 4) * smoothstep((0.15f - lakeness) / 0.13000001f);
            }
            boolean lake = water != Column.NO_WATER && lakeness > 0.15f;
            if (wetBanks) {
                top = ground + (top - ground) * (1 - craterHeat(x, z));
            }
            // Ice needs to stand at least two blocks over the ground and any water, and not over a lake.
            boolean over = top > ground + 1 && (water == Column.NO_WATER || top >= water + 2);
            ice = over && !lake && ground >= 62 ? Math.round(top) : Column.NO_WATER;
        }
        // This also leaves NO_WATER ice unchanged, since Integer.MIN_VALUE is never above the
        // ground. Lava always wins over ice.
        if (ice <= ground || lava != Column.NO_WATER) {
            ice = Column.NO_WATER;
        }
        // Melting ice: bare, or moraine along medial lines of merged glaciers and at the edges.
        if (flowingIce && iceSheets && ice != Column.NO_WATER
                && temperature(u, v, ice) + bilinear(data.amplitude, u, v) > 1) {
            // With no valley, the edge is Float.MAX_VALUE, so there is no medial line.
            float axis = Math.abs(valley.edge + valley.half + 4f * fine(x, z, 64, 90));
            boolean medial = valley != NO_RIVER && merged[valley.cell] && axis < 2;
            cover = medial || edgeRubble(x, z, ice - ground) ? Cover.MORAINE : Cover.BARE_ICE;
        }
        if (ice != Column.NO_WATER) {
            water = Column.NO_WATER;
        }
        // Anything else below sea level is sea.
        if (water == Column.NO_WATER && lava == Column.NO_WATER && ice == Column.NO_WATER && ground < 62) {
            water = 62;
        }
        ground = Math.clamp(ground, -63, 765);
        // Math.min leaves the NO_WATER value (Integer.MIN_VALUE) intact, so only real levels are
        // capped.
        water = Math.min(water, 766);
        lava = Math.min(lava, 766);
        ice = Math.min(ice, 766);

        // Fold: a strata offset from noise, stronger on higher ground.
        int fold = Math.round(fine(x, z, 512, 5) * (12 + 0.1f * Math.max(0, ground - 63))
                + fine(x, z, 64, 6) * 4);
        if (foldedStrata && folds) {
            fold += strataFold(x, z, u, v);
        }
        if (grabens) {
            fold -= Math.round(faultUplift(x, z, u, v));
        }
        // Jittering by up to 0.4 cell keeps rock boundaries from following straight cell lines.
        int ru = (int) Math.round(u + 0.4 * noise(x, z, 32, 8)), rv = (int) Math.round(v + 0.4 * noise(x, z, 32, 9));
        Rock rock = Rock.of(data.rock[this.cell(ru, rv)]);
        // Wet banks along large rivers, fading with distance, plus the pond's wetness.
        float big = wetBanks && river != NO_RIVER ? (float) Math.sqrt(Math.min(1f, river.flow() / 2000)) : 0;
        float banks = (big > 0 ? 700 * big * (1 - smoothstep(Math.max(0, river.edge()) / (48 * big))) : 0)
                + spring;
        Biome biome = marsh && ground >= 61 ? marsh(x, z, u, v)
                : biome(x, z, u, v,
                        Math.max(
                                        organic && (!landforms || !(smooth < 63) || ground < 63)
                                                ? Math.min(ground, smooth)
                                                : ground,
                                        ice),
                        banks);
        // Wetness above 450 can only come from the pond's share, which forces an oasis.
        if (spring > 450) {
            biome = Biome.OASIS;
        }
        if (richBiomes && water != Column.NO_WATER && water >= ground) {
            if ((inRiver || smoothCones && lakeness > 0.15f) && water >= 63) {
                biome = winterLook(u, v, temperature(u, v, water)) < 0 ? Biome.FROZEN_RIVER : Biome.RIVER;
            }
        } else if (richBiomes && !marsh && ice == Column.NO_WATER && ground <= 65 && shore > -0.05f && shore < 0.12f) {
            // Shores: stony where cliffy, snowy where cold, else beach.
            biome = landforms && cubic(cliffy, u, v) > 0.4f ? Biome.STONY_SHORE
                    : temperature(u, v, ground) < 0 ? Biome.SNOWY_BEACH : Biome.BEACH;
            // Narrow beaches are gravel.
            if (variedShores && biome == Biome.BEACH && cover == Cover.NONE
                    && beachWidth(x, z, u, v) < 0.7f) {
                cover = Cover.GRAVEL;
            }
        }
        // Cliffs in badlands and deserts become eroded badlands.
        if (forestVariety && cover == Cover.CLIFF && (biome == Biome.BADLANDS || biome == Biome.WOODED_BADLANDS
                || biome == Biome.DESERT)) {
            biome = Biome.ERODED_BADLANDS;
        }
        // Scree away from rivers, on dry, uncovered ground.
        if (scree && river.edge > 16 && cover == Cover.NONE && water == Column.NO_WATER && lava == Column.NO_WATER
                && ice == Column.NO_WATER) {
            cover = Cover.SCREE;
        }
        // Ash on dry, non-volcanic ground where it falls.
        if (ashFall && cover == Cover.NONE && !volcanic && water == Column.NO_WATER && ice == Column.NO_WATER
                && ground > 64 && ash(x, z)) {
            cover = Cover.ASH;
        }
        // Ignimbrite sheets where the tuff field is high.
        if (ignimbrites && cover == Cover.NONE && cubic(tuff, u, v) > 0.5f) {
            cover = Cover.IGNIMBRITE;
        }
        return new Column(ground, water, lava, ice, biome, fold, volcanic, rock, cover);
    }

}

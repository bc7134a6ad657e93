package com.garvitia.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Turns the {@link Terrain}'s exact accessors into plain-language prospecting answers: what the
 * ground is, how fast the plates move under it, where the nearest boundary and volcano are, and
 * where the world has sunk ore in this area.
 */
public final class Survey {
    /** How much simulated time one time step stands for, which sets the scale of plate speeds. */
    static final double YEARS_PER_STEP = 400_000;

    /** Earth's circumference in kilometres, used to turn map cells into kilometres. */
    static final double EARTH_KM = 40_075;

    /** How far out from where you are, in map columns, to look for a plate boundary. */
    static final int BOUNDARY_REACH = 64;

    /** How far out, in columns, to look for a glacier edge. */
    static final int GLACIER_REACH = 128;

    /** How far out, in columns, to look for ore, well past any single deposit's own range. */
    static final int DEPOSIT_REACH = 96;

    private Survey() {
    }

    /** The survey lines for where this column stands, in order from the ground up. */
    public static List<String> at(Terrain t, int x, int z) {
        PlanetData d = t.data;
        double[] p = t.mapPosition(x, z);
        int w = d.w, h = d.h;
        // The row is clamped to the map.
        int cu = ((int) p[0]) % w, cv = Math.clamp((int) p[1], 0, h - 1);
        int g = cu + cv * w;
        // The map's width spans one Earth circumference.
        double kmPerCell = EARTH_KM / w;
        Terrain.Column c = t.column(x, z);

        List<String> out = new ArrayList<>();
        // Ground: the biome a visitor actually sees here, then the elevation, then the climate.
        out.add("%s, %.0f m, %.1f °C, %.0f mm of rain a year".formatted(
                t.biomeAt(x, z), d.metres[g], d.temperature[g], d.precipitation[g]));
        out.add("Rock: " + describe(c.rock()) + (c.volcanic() ? ", fresh volcanic ground" : ""));

        byte[] deposits = t.depositCells();
        if (deposits != null) {
            Deposits.Kind here = t.depositAt(x, z);
            out.add(here == null ? "No ore deposit here." : "Ore deposit here: " + here.what);

            // nearest cell of each kind within reach
            double[] nearest = new double[Deposits.Kind.values().length];
            int[] nearestAt = new int[nearest.length];
            Arrays.fill(nearest, Double.MAX_VALUE);
            for (int dz = -DEPOSIT_REACH; dz <= DEPOSIT_REACH; dz++) {
                for (int dx = -DEPOSIT_REACH; dx <= DEPOSIT_REACH; dx++) {
                    int y = cv + dz;
                    int cell = Math.floorMod(cu + dx, w) + y * w;
                    double dist = Math.hypot(dx, dz);
                    // y is checked before indexing, since a row off the map gives an out-of-range
                    // cell. A negative entry means no deposit, and any other entry is a Kind
                    // ordinal.
                    if (y >= 0 && y < h && deposits[cell] >= 0 && dist < nearest[deposits[cell]]) {
                        nearest[deposits[cell]] = dist;
                        nearestAt[deposits[cell]] = cell;
                    }
                }
            }
            for (Deposits.Kind k : Deposits.Kind.values()) {
                if (nearest[k.ordinal()] == Double.MAX_VALUE) continue;   // none within reach
                // Stored cells hold wrapped columns, so the offset is re-wrapped the short way
                // round.
                double du = wrap(nearestAt[k.ordinal()] % w - cu, w);
                double dv = nearestAt[k.ordinal()] / w - cv;
                out.add("  nearest %s: %d blocks %s, near x %d z %d".formatted(
                        k.name().toLowerCase(Locale.ROOT), blocks(nearest[k.ordinal()], t),
                        compass(du, dv), x + blocks(du, t), z + blocks(dv, t)));
            }
        }

        // planets saved in an older format carry no plate data
        if (d.format < 64) {
            out.add("This world's planet was made before plates were saved (format "
                    + d.format + "): no plate details.");
            // Old formats stop here, so the volcano and glacier lines are left out too.
            return out;
        }
        // The mask reads the byte id as 0 to 255.
        int mine = d.plate[g] & 0xFF;
        double vx = d.plateVx[mine], vy = d.plateVy[mine];
        // Only an exactly zero speed counts as still.
        boolean moving = Math.hypot(vx, vy) > 0;
        out.add("Plate %d".formatted(mine) + (moving
                ? ", drifting %s at %.1f cm/yr".formatted(compass(vx, vy),
                cmPerYear(Math.hypot(vx, vy), kmPerCell))
                : " (Earth: plate motion not simulated)"));

        // nearest boundary: the closest cell of another plate
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int dz = -BOUNDARY_REACH; dz <= BOUNDARY_REACH; dz++) {
            for (int dx = -BOUNDARY_REACH; dx <= BOUNDARY_REACH; dx++) {
                int y = cv + dz;
                int cell = Math.floorMod(cu + dx, w) + y * w;
                double dist = Math.hypot(dx, dz);
                // Strict comparisons keep the first found, row by row, among equally near cells.
                if (y < 0 || y >= h || dist >= bestD) continue;
                if ((d.plate[cell] & 0xFF) != mine) {
                    best = cell;
                    bestD = dist;
                }
            }
        }
        if (best < 0) {
            out.add("No plate boundary within " + blocks(BOUNDARY_REACH, t) + " blocks.");
        } else {
            int other = d.plate[best] & 0xFF;
            double dx = wrap(best % w - cu, w), dy = best / w - cv;
            // The floor keeps the divisions finite.
            double n = Math.max(1e-9, Math.hypot(dx, dy));
            // closing speed: how fast the other is approaching, along the line between the two
            double rx = d.plateVx[other] - vx, ry = d.plateVy[other] - vy;
            // The relative velocity is the other plate's minus this one's, and (dx, dy) points
            // toward the boundary, so a positive closing means approach. sliding is the cross
            // component of the same velocity.
            double closing = -(rx * dx + ry * dy) / n;
            double sliding = Math.abs(rx * dy - ry * dx) / n;
            // Zero elevation counts as land.
            boolean landHere = d.metres[g] >= 0, landThere = d.metres[best] >= 0;
            String what;
            if (!moving) {
                what = "plate " + other + " meets this one";
            } else if (Math.abs(closing) < sliding) {
                what = "sliding past plate %d at %.1f cm/yr: a strike-slip fault"
                        .formatted(other, cmPerYear(sliding, kmPerCell));
            } else if (closing < 0) {
                what = "pulling apart from plate %d at %.1f cm/yr: %s".formatted(other,
                        cmPerYear(-closing, kmPerCell),
                        (landHere && landThere) ? "a rift valley" : "a spreading ridge");
            } else {
                what = "converging with plate %d at %.1f cm/yr: %s".formatted(other,
                        cmPerYear(closing, kmPerCell),
                        landHere && landThere ? "continents collide and mountains rise"
                        : !landHere && !landThere ? "one ocean plate dives under the other: an island arc"
                        : "ocean crust dives under, with a trench and volcanoes");
            }
            out.add("Boundary %d blocks %s, %s".formatted(blocks(bestD, t),
                    compass(dx, dy), what));
        }

        // nearest world volcano, hotspots included
        Volcano near = null;
        double nearD = Double.MAX_VALUE;
        for (Volcano v : d.volcanoes) {
            // Distance is measured from the exact map position rather than the cell, wrapping
            // east-west.
            double dist = Math.hypot(wrap(v.u() - p[0], w), v.v() - p[1]);
            if (dist < nearD) {
                nearD = dist;
                near = v;
            }
        }
        if (near != null) {
            out.add("Nearest volcano: %d blocks %s, %s%s".formatted(blocks(nearD, t),
                    compass(wrap(near.u() - p[0], w), near.v() - p[1]),
                    near.active() ? "active" : "extinct",
                    near.hotspot() ? " (a hotspot)" : " (above a subducting plate)"));
        }

        // nearest glacier cell
        int ice = -1;
        double iceD = Double.MAX_VALUE;
        for (int dz = -GLACIER_REACH; dz <= GLACIER_REACH; dz++) {
            for (int dx = -GLACIER_REACH; dx <= GLACIER_REACH; dx++) {
                int y = cv + dz;
                int cell = Math.floorMod(cu + dx, w) + y * w;
                double dist = Math.hypot(dx, dz);
                if (y >= 0 && y < h && dist < iceD && d.ice[cell] == Hydrology.GLACIATED) {
                    iceD = dist;
                    ice = cell;
                }
            }
        }
        // iceD is 0 only when this column's own cell is ice.
        out.add(ice < 0 ? "No glacier within " + blocks(GLACIER_REACH, t) + " blocks."
                : iceD == 0 ? "Glacier ice here."
                : "Nearest glacier: %d blocks %s".formatted(blocks(iceD, t),
                compass(wrap(ice % w - cu, w), ice / w - cv)));
        return out;
    }

    /** Plain words for what a rock province is. */
    static String describe(Rock r) {
        // With no default, adding a Rock constant fails to compile until it is described here.
        return switch (r) {
            case OCEANIC -> "ocean crust, basalt made at a spreading ridge";
            case CRATON -> "an old continental core, granite that has stood still for ages";
            case OROGEN -> "a collision belt, rock folded and baked where continents met";
            case ARC -> "a volcanic arc, andesite and ash from a plate diving underneath";
            case BASIN -> "a sedimentary basin, sandstone and limestone laid down by rivers and seas";
            case MIXED -> "mixed rock (an old world, before rock provinces)";
        };
    }

    static double cmPerYear(double cells, double kmPerCell) {
        // This is cells per step times km per cell, times 100,000 cm per km, over years per step.
        // With w 360, about 111.3 km per cell, 0.01 cells per step is about 0.28 cm/yr.
        return cells * kmPerCell * 100_000 / YEARS_PER_STEP;
    }

    static int blocks(double cells, Terrain t) {
        // Rounds to the nearest block, with halves going up.
        return (int) Math.round(cells * t.blocksPerCell);
    }

    /** The signed x delta wrapped into ±w/2: the world is a cylinder, the short way round. */
    static double wrap(double du, int w) {
        // Adding 1.5w before the last modulo brings negative deltas into range as well. With w
        // 360, 350 becomes -10 and -350 becomes 10.
        return ((du % w) + 1.5 * w) % w - w / 2.0;
    }

    /** The eight compass points for the offset (dx east, dz south, as the map draws it). */
    static String compass(double dx, double dz) {
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // atan2(dx, -dz) runs clockwise from north, since +dz is south. Each point covers 45
        // degrees, and floorMod folds -1 to NW.
        return points[Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(dx, -dz)) / 45), 8)];
    }
}

package com.garvitia.sim;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * Real Earth data downsampled to the sim grid: elevation, plate ids, lakes and
 * the boundary fields marked from the plate steps.
 *
 * The layers are gzip resources made by {@code tools/earthdata.py}:
 * {@code elevation.i16.gz} (big-endian int16 metres, SOURCE_W x SOURCE_H,
 * row-major), {@code plates.u8.gz} (plate ids, 255 = none), {@code lakes.u8.gz}
 * (1 = lake) and {@code steps.f32.gz} (seven floats per boundary step: lon0,
 * lat0, lon1, lat1, kind, an unused field, rate).
 */
final class EarthData {
    static final int SOURCE_W = 2048, SOURCE_H = 1024;

    // boundary kinds, as coded in steps.f32.gz
    static final int RIDGE = 0, OCEAN_TRANSFORM = 1,
        SUBDUCTION = 2, RIFT = 3, CONTINENT_TRANSFORM = 4,
        CONTINENT_COLLISION = 5, OCEAN_COLLISION = 6;
    // cells of slip per unit of a step's rate
    static final float SLIP_PER_MM = 0.01f;
    // activity marked on collision belts and on trenches
    static final float BELT_ACTIVITY = 10f, TRENCH_ACTIVITY = 15f;
    // land higher than OROGEN_METRES within OROGEN_REACH_KM of a trench or
    // collision zone joins the collision belt
    static final float OROGEN_METRES = 1500f, OROGEN_REACH_KM = 1000f;
    // below-sea cells cut off from the ocean deeper than this become lakes
    static final float INLAND_LAKE = -100f;

    // height given to below-sea cells cut off from the ocean
    static final float INLAND_LOW = 1;

    // trenches are marked only where the ground is higher than this
    static final float OVERRIDING_METRES = -3000f;

    final int w, h, plateCount;
    final float[] elevation;  // metres; <0 = below sea level
    final float[] slip;       // strike-slip on plate-edge cells, in cells
    final float[] subduction; // trench activity
    final float[] collision;  // collision belt activity
    final float[] spreading;  // ridge and rift activity
    final int[] plate;        // plate id per cell
    final boolean[] lake;     // on a lake or inland sea

    /**
     * Reads all four resources; a missing or short layer throws UncheckedIOException.
     */
    EarthData(int w, int h) {
        this.w = w; this.h = h;
        // read the layers at source scale, then fill each output cell from the mean
        // of its source block
        short[] src = new short[SOURCE_W * SOURCE_H];
        byte[] srcPlate = new byte[SOURCE_W * SOURCE_H];
        try (DataInputStream dis = open("elevation.i16.gz")) {
            for (int i = 0; i < src.length; i++) src[i] = dis.readShort();
        } catch (IOException e) { throw new UncheckedIOException(e); }
        byte[] srcLake = new byte[SOURCE_W * SOURCE_H];
        try (DataInputStream dis = open("plates.u8.gz");
             DataInputStream lakes = open("lakes.u8.gz")) {
            dis.readFully(srcPlate);
            lakes.readFully(srcLake);
        } catch (IOException e) { throw new UncheckedIOException(e); }

        lake = new boolean[w * h];
        elevation = new float[w * h];
        plate = new int[w * h];
        int count = 0;
        // This is the number of source cells per output cell; w = 512 gives 4x4 blocks.
        double sx = (double) SOURCE_W / w, sy = (double) SOURCE_H / h;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // The max keeps at least one source sample when the grid is finer than the source.
            int x0 = (int) (x * sx), x1 = Math.max(x0 + 1, (int) ((x + 1) * sx));
            int y0 = (int) (y * sy), y1 = Math.max(y0 + 1, (int) ((y + 1) * sy));
            double sum = 0;
            int lakeN = 0;
            for (int yy = y0; yy < y1; yy++) for (int xx = x0; xx < x1; xx++) {
                sum += src[xx + yy * SOURCE_W];
                lakeN += srcLake[xx + yy * SOURCE_W];
            }
            elevation[x + y * w] = (float) (sum / ((x1 - x0) * (y1 - y0)));
            // a cell is lake when at least half its source block is
            lake[x + y * w] = 2 * lakeN >= (x1 - x0) * (y1 - y0);
            // plate id from the block's centre sample; 255 (none) becomes 0
            int p = srcPlate[(int) ((x + 0.5) * sx) + (int) ((y + 0.5) * sy) * SOURCE_W] & 0xFF;
            plate[x + y * w] = p == 255 ? 0 : p;
            // plateCount is the largest id plus one, counting any ids that never occur.
            count = Math.max(count, plate[x + y * w] + 1);
        }
        this.plateCount = count;

        // The world ocean is the below-sea cells the flood reaches from the
        // grid's deepest cell; everything else below sea level is inland.
        boolean[] ocean = new boolean[w * h];
        int[] queue = new int[w * h];
        int n = 0, deepest = 0;
        // The flood spreads only through below-sea cells and wraps east-west but not across the
        // poles; cells it misses are inland.
        for (int g = 0; g < w * h; g++) if (elevation[g] < elevation[deepest]) deepest = g;
        queue[n++] = deepest;
        ocean[deepest] = true;
        for (int i = 0; i < n; i++) {
            int e = queue[i], ex = e % w, ey = e / w;
            for (int nbI : new int[]{Math.floorMod(ex - 1, w) + ey * w, (ex + 1) % w + ey * w,
                    ey > 0 ? e - w : -1, ey < h - 1 ? e + w : -1}) {
                if (nbI >= 0 && !ocean[nbI] && elevation[nbI] < 0) { ocean[nbI] = true; queue[n++] = nbI; }
            }
        }
        for (int g = 0; g < w * h; g++) if (elevation[g] < 0) {
            if (ocean[g]) continue;
            // inland depressions are raised; the deep ones are kept as lakes
            if (elevation[g] < INLAND_LAKE) lake[g] = true;
            // INLAND_LOW is 1 m, so these cells become land apart from their lake flag.
            elevation[g] = INLAND_LOW;
        }

        // mark each boundary step on the grid
        slip = new float[w * h];
        subduction = new float[w * h];
        collision = new float[w * h];
        spreading = new float[w * h];
        float[] fault = new float[w * h];
        try (DataInputStream steps = open("steps.f32.gz")) {
            while (true) {
                float lon0, lat0, lon1, lat1, kind;
                float velMmYr;
                try {
                    lon0 = steps.readFloat(); lat0 = steps.readFloat();
                    lon1 = steps.readFloat(); lat1 = steps.readFloat();
                    kind = steps.readFloat(); steps.readFloat();   // unused field
                    velMmYr = steps.readFloat();
                } catch (EOFException end) { break; }
                // The rate's sign is dropped; a rate of 500 gives 5 cells of slip.
                mark((int) kind, lon0, lat0, lon1, lat1, Math.abs(velMmYr) * SLIP_PER_MM, fault);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }

        // breadth-first distance in cells from trenches and collision zones
        int[] reach = new int[w * h], wave = new int[w * h];
        Arrays.fill(reach, Integer.MAX_VALUE);
        int m = 0;
        for (int g = 0; g < w * h; g++) if (collision[g] > 0 || subduction[g] > 0) {
            reach[g] = 0; wave[m++] = g;
        }
        // reach in cells, at 40030 km around the equator
        int belt = Math.round(OROGEN_REACH_KM / (40030f / w));
        for (int i = 0; i < m; i++) {
            int e = wave[i], ex = e % w, ey = e / w;
            // Cells at the belt distance do not spread, so reach is at most belt or still
            // MAX_VALUE.
            if (reach[e] >= belt) continue;
            for (int nbI : new int[]{Math.floorMod(ex - 1, w) + ey * w, (ex + 1) % w + ey * w,
                    ey > 0 ? e - w : -1, ey < h - 1 ? e + w : -1}) {
                if (nbI >= 0 && reach[nbI] == Integer.MAX_VALUE) { reach[nbI] = reach[e] + 1; wave[m++] = nbI; }
            }
        }

        // high ground near a trench or collision zone joins the collision belt
        for (int g = 0; g < w * h; g++)
            if (reach[g] <= belt && elevation[g] > OROGEN_METRES)
                collision[g] = BELT_ACTIVITY;

        // strike-slip only counts on cells at a plate edge
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int g = x + y * w;
            boolean edge = false;
            // At the poles the missing neighbour is the cell itself, which never counts as an
            // edge.
            for (int nbI : new int[]{Math.floorMod(x - 1, w) + y * w, (x + 1) % w + y * w,
                    y > 0 ? g - w : g, y < h - 1 ? g + w : g})
                edge |= plate[nbI] != plate[g];
            // Transform slip on a cell that is not at a plate edge is dropped.
            if (edge) slip[g] = fault[g];
        }
    }

    // Marks one boundary step, a line from (lon0, lat0) to (lon1, lat1), three
    // cells wide, into the field its kind drives.
    private void mark(int kind, float lon0, float lat0, float lon1, float lat1,
                      float slipCells, float[] fault) {
        double x0 = col(lon0), y0 = row(lat0);
        double x1 = col(lon1), y1 = row(lat1);
        // Moves the end by w so the line takes the short way round; the floorMod below wraps the
        // cells back onto the grid.
        if (x1 - x0 > w / 2.) x1 -= w;               // the step crosses the seam
        if (x0 - x1 > w / 2.) x1 += w;
        // About two samples per cell of length keep the line free of gaps.
        int n = (int) Math.ceil(2 * Math.hypot(x1 - x0, y1 - y0)) + 1;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            int cx = (int) Math.floor(x0 + (x1 - x0) * t);
            int cy = (int) Math.floor(y0 + (y1 - y0) * t);
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                // Rows off the grid are skipped, including row h, which latitude -90 maps to.
                if (cy + dy < 0 || cy + dy >= h) continue;
                int g = Math.floorMod(cx + dx, w), gy = cy + dy, cell = g + gy * w;
                switch (kind) {
                    case RIFT, RIDGE -> spreading[cell] = 4;
                    case OCEAN_TRANSFORM, CONTINENT_TRANSFORM -> fault[cell] = Math.max(fault[cell], slipCells);
                    // Trenches are marked only where the ground is above -3000 m at marking time;
                    // inland cells have already been raised.
                    case SUBDUCTION -> { if (elevation[cell] > OVERRIDING_METRES) subduction[cell] = TRENCH_ACTIVITY; }
                    case CONTINENT_COLLISION, OCEAN_COLLISION -> {
                        // collision marks only the line itself
                        if (dx == 0 && dy == 0) collision[cell] = BELT_ACTIVITY;
                    }
                }
            }
        }
    }

    /**
     * Longitude 180 maps to w, and the floorMod in mark wraps it to column 0.
     */
    private double col(double lon) { return (lon + 180) / 360 * w; }
    /**
     * Rows are spaced by sin(latitude), so each row covers equal area: 90° maps to row 0 and the
     * equator to h/2.
     */
    private double row(double lat) { return (1 - Math.sin(Math.toRadians(lat))) * h / 2; }

    private static DataInputStream open(String name) throws IOException {
        InputStream in = EarthData.class.getResourceAsStream("/garvitia/earth/" + name);
        if (in == null)
            throw new IOException("missing Earth data " + name + ": run tools/earthdata.py");
        // Uses a 64 KiB buffer over the gunzipped stream.
        return new DataInputStream(new BufferedInputStream(new GZIPInputStream(in), 1 << 16));
    }

}

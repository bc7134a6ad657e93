package com.garvitia.sim;

/**
 * A drift-timelapse frame: a half-res ground-height map and a half-res plate map.
 */
public record Drift(int w, int h, byte[] ground, byte[] plate) {
    public static final int FRAMES = 30;
    static final float METRES_STEP = 60f;   // byte z = round(metres / this), clamped to a byte
    // Elevation colour breaks (metres, r, g, b): deep, sea, land, hills, mountain, snow.
    static final float[][] COLORS = {
        {-6000, 8, 24, 70}, {-3000, 20, 60, 130}, {-200, 60, 130, 200},
        {0, 110, 180, 220},  // sea level, sea side
        {0, 70, 140, 60},
        {600, 140, 170, 80}, {1800, 150, 120, 80},
        {3500, 120, 100, 90}, {5000, 245, 245, 250}};

    /** Half-res ground and plate maps sampled from the planet. */
    public static Drift of(Planet p) {
        int w = p.w / 2, h = p.h / 2;
        byte[] g = new byte[w * h], pl = new byte[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // This takes the top-left sample of each 2x2 block; with an odd size the last column
            // or row is dropped.
            int s = 2 * x + 2 * y * p.w;
            // The byte range covers about -7680 to 7620 m at 60 m per step.
            g[x + y * w] = (byte) Math.clamp(Math.round(Planet.metres(p.height[s] - Planet.SEA_LEVEL) / METRES_STEP), -128, 127);
            // The cast keeps the low 8 bits, so plate ids 256 apart compare equal; ids are only
            // compared for equality.
            pl[x + y * w] = (byte) p.owner[s];
        }
        return new Drift(w, h, g, pl);
    }

    /** The frame as RGB pixels: terrain colours, land shading and plate edges. */
    public int[] colors() {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            // e is the east neighbour, wrapping within the row; s is the south neighbour, clamped
            // so the last row compares with the final pixel.
            int x = i % w, e = (x + 1) % w + i - x, s = Math.min(i + w, rgb.length - 1);
            float m = ground[i] * METRES_STEP, me = ground[e] * METRES_STEP;
            // Sea interpolates within rows 0 to 3 and land within rows 4 to 8, so t - 1 is always
            // the lower break.
            int t = m < 0 ? 1 : 5;                       // land bands start past the sea-level pair
            while (t < (m < 0 ? 3 : COLORS.length - 1) && m > COLORS[t][0]) t++;
            float f = Math.clamp((m - COLORS[t - 1][0]) / (COLORS[t][0] - COLORS[t - 1][0]), 0, 1);
            // land is shaded by its height over the east neighbour; sea is unshaded
            float shade = m < 0 ? 1f : Math.clamp(1 + (m - me) / 3000, 0.6f, 1.3f);
            boolean edge = plate[i] != plate[e] || plate[i] != plate[s];
            int rgbPx = 0;
            for (int c = 1; c <= 3; c++) {
                float v = Math.min(255, (COLORS[t - 1][c] + f * (COLORS[t][c] - COLORS[t - 1][c])) * shade);
                // Lightening moves each channel two thirds of the way to white, so 90 becomes 200.
                rgbPx = (rgbPx << 8) | Math.round(edge ? (v + 510) / 3 : v);  // plate boundaries are lightened
            }
            rgb[i] = rgbPx;
        }
        return rgb;
    }
}

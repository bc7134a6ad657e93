/*
 * Runs the whole world pipeline once from command-line arguments and writes PNG previews into an
 * out directory. main builds a Planet and runs tectonics on it, then feeds it to Climate, and the
 * climate's precipitation and anomaly to Hydrology. All three then go into PlanetData and a
 * Terrain, so each stage needs the one before it. The image helpers share mix and shade for colour
 * blending, and each returns a new image that main writes.
 */
package com.garvitia.sim;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.imageio.ImageIO;

/// Headless end-to-end run that writes PNGs, for eyeballing the simulation without a window.
///
/// ({@code java -cp classes com.garvitia.sim.Prototype [w] [h] [steps] [plates] [seed] [erosion]})
public final class Prototype {

    public static void main(String[] args) throws IOException {
        int w = arg(args, 0, 1024), h = arg(args, 1, 512), steps = arg(args, 2, 300), plateCount = arg(args, 3, 14);
        // Without a fifth argument the seed is the current time, so runs differ; it is printed so
        // a run can be repeated.
        long seed = args.length > 4 ? Long.parseLong(args[4]) : System.currentTimeMillis();
        int erosion = arg(args, 5, 50);
        // Widths not divisible by 256 are refused before any simulation work starts.
        if (w % 256 != 0) throw new IllegalArgumentException("width must be a multiple of 256");

        long t = System.nanoTime();
        Planet planet = new Planet(w, h, plateCount, seed);
        PlanetData.tectonics(planet, steps, done -> {});
        System.out.printf("seed %d: %d steps in %.1fs%n", seed, steps, (System.nanoTime() - t) / 1e9);

        t = System.nanoTime();
        Climate climate = new Climate(planet);
        Hydrology hydro = new Hydrology(planet, climate.precipitation, climate.anomaly, erosion, seed, done -> {});
        float peak = 0;
        for (float e : hydro.elevation) peak = Math.max(peak, e);
        System.out.printf("%d erosion passes in %.1fs, highest peak %.1f%n", erosion, (System.nanoTime() - t) / 1e9, peak);

        File out = new File("out");
        out.mkdirs();
        ImageIO.write(reliefImage(w, h, planet.height, Planet.SEA_LEVEL), "png", new File(out, "height.png"));
        ImageIO.write(terrainImage(hydro), "png", new File(out, "terrain.png"));

        ImageIO.write(rampImage(w, h, climate.temperature, -30, 0, 30, 0x2850C8, 0xF0F0F0, 0xC82814), "png", new File(out, "temperature.png"));
        ImageIO.write(rampImage(w, h, climate.precipitation, 0, 1000, 3000, 0xC8AA78, 0x50A03C, 0x14287A), "png", new File(out, "rainfall.png"));

        PlanetData data = PlanetData.from(planet, climate, hydro);
        // The first count is volcanoes not gone, the second those erupting.
        System.out.printf("%d volcanoes (%d erupting)%n", data.volcanoes.stream().filter(v -> !v.gone()).count(), data.volcanoes.stream().filter(Volcano::active).count());
        Terrain terrain = new Terrain(data, seed);
        // The same terrain is coloured twice: false writes biomes.png, true writes geology.png.
        for (boolean geology : new boolean[] {false, true}) {
            BufferedImage map = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            map.setRGB(0, 0, w, h, terrain.mapColors(geology), 0, w);
            ImageIO.write(map, "png", new File(out, geology ? "geology.png" : "biomes.png"));
        }
        // The spawn, then the first active hotspot and the first active arc volcano.
        t = System.nanoTime();
        ImageIO.write(blockImage(terrain, 0, 0, 1024), "png", new File(out, "spawn.png"));

        for (boolean hotspot : new boolean[] {true, false})
            data.volcanoes.stream().filter(v -> v.hotspot() == hotspot && v.active()).findFirst().ifPresent(v -> {
                // The volcano's u and v are truncated to a grid cell, indexed x plus y times w,
                // which blockOf turns into block coordinates.
                int[] at = terrain.blockOf((int) v.u() + (int) v.v() * w);
                try {
                    ImageIO.write(blockImage(terrain, at[0], at[1], hotspot ? 2048 : 1024), "png", new File(out, hotspot ? "volcano-hotspot.png" : "volcano-arc.png"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        System.out.printf("block-level spawn preview in %.1fs%n", (System.nanoTime() - t) / 1e9);
        ImageIO.write(plateImage(planet), "png", new File(out, "plates.png"));
        System.out.println("wrote " + out.getAbsolutePath());
    }

    private static int arg(String[] args, int i, int fallback) {
        return args.length > i ? Integer.parseInt(args[i]) : fallback;
    }

    // Hypsometric tints: blue depths, green lowlands, brown hills, white peaks.
    static BufferedImage reliefImage(int w, int h, float[] values, float seaLevel) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Depths are tinted over 1.5 units below sea level and land in two bands of 4. At e =
            // 2 the colour is halfway from green to brown, and anything past 8 is white because
            // mix clamps.
            float e = values[x + y * w] - seaLevel;
            int rgb = e < 0 ? mix(0x001450, 0x3C78C8, 1 + e / 1.5f)
                : e < 4 ? mix(0x3C823C, 0x8C6E46, e / 4) : mix(0x8C6E46, 0xFFFFFF, (e - 4) / 4);
            // Cheap hillshade from the east-west slope.
            float slope = values[Math.floorMod(x - 1, w) + y * w] - values[(x + 1) % w + y * w];
            img.setRGB(x, y, shade(rgb, e < 0 ? 1 : 1 + slope * 0.3f));
        }
        return img;
    }

    /// {@link #reliefImage} with lakes and rivers painted in.
    static BufferedImage terrainImage(Hydrology hy) {
        // Sea level is passed as zero here, and lakes win over rivers on a cell that is both.
        BufferedImage img = reliefImage(hy.w, hy.h, hy.elevation, 0);
        for (int g = 0; g < hy.elevation.length; g++) {
            if (hy.isLake(g)) img.setRGB(g % hy.w, g / hy.w, 0x3C78C8);
            else if (hy.isRiver(g)) img.setRGB(g % hy.w, g / hy.w, 0x1E46B4);
        }
        return img;
    }

    /// Real blocks in a square of the given size around a point, through the same {@link Terrain} the game streams.
    static BufferedImage blockImage(Terrain terrain, int cx, int cz, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] west = new int[size];
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) {
            Terrain.Column c = terrain.column(cx + x - size / 2, cz + z - size / 2);
            // Integer.MIN_VALUE marks no lava or no water. Water lightens as it shallows: fully
            // light at depth zero, fully dark from 20 blocks down.
            int rgb = c.lava() != Integer.MIN_VALUE ? 0xFF6A00
                : c.water() != Integer.MIN_VALUE ? mix(0x1E46B4, 0x3C78C8, 1 - (c.water() - c.ground()) / 20f)
                : c.volcanic() ? 0x3A3532 : c.biome().color;
            // The x loop is outer, so west[z] still holds the ground one block west. Five blocks
            // higher gives 1.4, clamped to 0.4 to 1.6.
            float shade = x == 0 ? 1 : 1 + (c.ground() - west[z]) * 0.08f;
            west[z] = c.ground();
            img.setRGB(x, z, shade(rgb, c.water() != Integer.MIN_VALUE ? 1 : Math.clamp(shade, 0.4f, 1.6f)));
        }
        return img;
    }

    static BufferedImage rampImage(int w, int h, float[] v, float lo, float mid, float hi, int c0, int c1, int c2) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int g = 0; g < v.length; g++) {
            // Two linear ramps meet at mid; for temperature, -15 is halfway from blue to white.
            // Values beyond lo or hi clamp to the end colours, and v must hold w times h values.
            img.setRGB(g % w, g / w, v[g] < mid ? mix(c0, c1, (v[g] - lo) / (mid - lo)) : mix(c1, c2, (v[g] - mid) / (hi - mid)));
        }
        return img;
    }

    static BufferedImage plateImage(Planet p) {
        // A fixed seed gives each plate index the same colour on every run.
        int[] colors = new Random(0).ints(p.plates.length, 0x404040, 0xFFFFFF).toArray();
        BufferedImage img = new BufferedImage(p.w, p.h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < p.h; y++) for (int x = 0; x < p.w; x++) {
            int o = p.owner[x + y * p.w];
            // Pixels whose plate differs from the east neighbour (wrapping) or the south one are
            // drawn black as borders, and submerged plate area is darkened to 60%.
            boolean edge = o != p.owner[(x + 1) % p.w + y * p.w] || (y + 1 < p.h && o != p.owner[x + (y + 1) * p.w]);
            img.setRGB(x, y, edge ? 0 : shade(colors[o], p.height[x + y * p.w] > Planet.SEA_LEVEL ? 1 : 0.6f));
        }
        return img;
    }

    private static int mix(int a, int b, float t) {
        // Clamping lets callers pass values beyond the ramp ends; each channel is interpolated and
        // truncated.
        t = Math.clamp(t, 0, 1);
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    private static int shade(int rgb, float f) {
        // Factors up to 1 scale toward black, and factors above 1 move the colour toward white by
        // f minus 1.
        return f <= 1 ? mix(0, rgb, f) : mix(rgb, 0xFFFFFF, f - 1);
    }
}

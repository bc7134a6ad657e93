package com.garvitia.sim;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The rock provinces under a {@link Planet}'s land: every column is classed as a {@link Rock}
 * from collision belts, trenches, wetness, altitude and a broad noise field.
 */
final class Geology {
	/** Smoothed collision weight above which land is orogen. */
	static final float OROGEN_ACTIVITY = 0.6f;
	/** Columns from a trench within which land is an arc. */
	static final int ARC_REACH = 8;
	/** Land lower than this many metres and wetter than this is basin. */
	static final float BASIN_METRES = 600f, BASIN_WETNESS = 0.15f;
	/** Share of the cover noise that lies above the craton threshold. */
	static final float SHIELD_SHARE = 0.45f;
	/** Dome lift above which land is craton. */
	static final float DOME_CORE = 0.5f;

	private Geology() {}

	/**
	 * Classes every column: ocean below land height, orogen on the smoothed collision belts, arc
	 * near a trench, basin where low and wet or on a plateau, and otherwise craton or basin by a
	 * noise field biased by altitude. Land under a dome's core is craton.
	 */
	static byte[] provinces(Planet planet, float[] metres, float[] flow, float[] lakeMetres,
			List<Dome> domes, float[] plateau) {
		int w = planet.w, h = planet.h;
		// Cloned because blur works in place and planet.collision must stay unchanged. Three 3x3
		// passes spread each cell's weight over a 7x7 footprint.
		float[] belts = planet.collision.clone();
		for (int pass = 0; pass < 3; pass++)
			blur(belts, w, h);
		float[] wet = new float[w * h];
		for (int i = 0; i < wet.length; i++)
			wet[i] = flow[i] > Hydrology.RIVER_AREA || !Float.isNaN(lakeMetres[i]) ? 1f : 0f;
		for (int pass = 0; pass < 3; pass++)
			blur(wet, w, h);
		int[] trench = planet.trenchDistance(ARC_REACH);
		float[] cover = Noise.fbm(w, h, planet.scaleWidth / 16, 4, new Random(
				planet.seed * 17L + 3L));
		float[] sorted = cover.clone();
		Arrays.sort(sorted);
		// Cut at the 55th percentile, so about 45% of cover lies above it. With 1000 cells the
		// threshold is sorted[550].
		float shieldAbove = sorted[(int) (sorted.length * (1f - SHIELD_SHARE))];
		byte[] out = new byte[w * h];
		for (int i = 0; i < out.length; i++) {
			Rock p;
			if (planet.height[i] < Planet.SEA_LEVEL) p = Rock.OCEANIC;
			else if (belts[i] > OROGEN_ACTIVITY) p = Rock.OROGEN;
			else if (trench[i] <= ARC_REACH) p = Rock.ARC;
			else if (metres[i] < BASIN_METRES && wet[i] > BASIN_WETNESS) p = Rock.BASIN;
			else if (plateau != null && plateau[i] > Hydrology.PLATEAU_EDGE) p = Rock.BASIN;
			else p = cover[i] + (metres[i] - 500f) / 3000f > shieldAbove
					? Rock.CRATON : Rock.BASIN;
			/** Land under a dome's core is craton. */
			for (Dome d : p == Rock.OCEANIC ? List.<Dome>of() : domes)
				if (d.lift(i % w + .5, i / w + .5, w) > DOME_CORE) p = Rock.CRATON;
			// Stored as an ordinal, and saved files keep these bytes, so the order of the Rock
			// constants must not change.
			out[i] = (byte) p.ordinal();
		}
		return out;
	}

	/**
	 * Land columns that are neither orogen nor arc, at least {@code minMetres} high, and whose
	 * altitude-biased cover noise does not exceed the shield threshold used by {@link #provinces}.
	 */
	static boolean[] platform(Planet planet, float[] metres, float minMetres) {
		int w = planet.w, h = planet.h;
		float[] belts = planet.collision.clone();
		for (int pass = 0; pass < 3; pass++)
			blur(belts, w, h);
		int[] trench = planet.trenchDistance(ARC_REACH);
		// Same seed, octaves and threshold as provinces, so platform cells are exactly the land
		// that provinces' noise test leaves as basin, unless a dome or basin rule intervenes.
		float[] cover = Noise.fbm(w, h, planet.scaleWidth / 16, 4,
				new Random(planet.seed * 17L + 3L));
		float[] sorted = cover.clone();
		Arrays.sort(sorted);
		float shieldAbove = sorted[(int) (sorted.length * (1f - SHIELD_SHARE))];
		boolean[] out = new boolean[w * h];
		for (int i = 0; i < out.length; i++)
			out[i] = planet.height[i] >= Planet.SEA_LEVEL
					&& belts[i] <= OROGEN_ACTIVITY && trench[i] > ARC_REACH
					&& metres[i] >= minMetres
					&& cover[i] + (metres[i] - 500f) / 3000f
							<= shieldAbove;
		return out;
	}

	/** 3x3 box blur, wrapping in x and clamping in y. */
	static void blur(float[] f, int w, int h) {
		// Reads come from this copy, so every output averages unblurred neighbours regardless of
		// scan order.
		float[] c = f.clone();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				float s = 0;
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++)
						s += c[Math.floorMod(x + dx, w) + Math.clamp(y + dy, 0, h - 1) * w];
				f[x + y * w] = s / 9;
			}
	}
}

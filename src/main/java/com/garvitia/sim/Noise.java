package com.garvitia.sim;

import java.util.Random;

/** Smooth 2D value noise; periodic in x so the world map wraps with no seam. */
final class Noise {
	private Noise() {}

	/** Fractal value noise: octaves from cell size {@code baseCell} down to {@code minCell}, each
		half the cell size of the one before, summed at half amplitude per halving. */
	static float[] fbm(int w, int h, int baseCell, int minCell, Random rnd) {
		return fbm(w, h, baseCell, minCell, rnd, .5f);
	}

	/** As above, with {@code persistence} scaling each octave's amplitude relative to the last. */
	static float[] fbm(int w, int h, int baseCell, int minCell, Random rnd, float persistence) {
		float[] out = new float[w * h];
		float amp = 1;
		// For example, baseCell 64 with minCell 4 gives cells 64,32,16,8,4 at amplitudes 1 to
		// 0.0625, summing to at most 1.9375, so the output is not normalised. A baseCell below
		// minCell yields all zeros.
		for (int cell = baseCell; cell >= minCell; cell /= 2, amp *= persistence) {
			// Two extra rows let gy + 1 stay in range for the last pixel row. Columns wrap through
			// gx1 instead, and are widened to w / cols pixels so that they tile the width exactly.
			int cols = Math.max(1, w / cell), rows = h / cell + 2;
			float[] grid = new float[cols * rows];
			for (int i = 0; i < grid.length; i++)
				grid[i] = rnd.nextFloat();
			for (int y = 0; y < h; y++) {
				int gy = y / cell;
				float ty = smooth((float) (y % cell) / cell);
				for (int x = 0; x < w; x++) {
					int gx = x * cols / w, gx1 = (gx + 1) % cols;
					float tx = smooth((float) (x * cols - gx * w) / w);
					float top = lerp(grid[gx + gy * cols], grid[gx1 + gy * cols], tx);
					float bot = lerp(grid[gx + (gy + 1) * cols], grid[gx1 + (gy + 1) * cols], tx);
					out[x + y * w] += amp * lerp(top, bot, ty);
				}
			}
		}
		return out;
	}

	/**
	 * Smoothstep gives zero slope at cell edges, so no creases appear between cells.
	 */
	private static float smooth(float t) { return t * t * (3 - 2 * t); }

	private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}

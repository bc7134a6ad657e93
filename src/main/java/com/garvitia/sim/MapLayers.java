package com.garvitia.sim;

/**
 * Map layers as RGB pixel arrays, computed from {@link PlanetData} alone.
 */
public final class MapLayers {
	private MapLayers() {}

	/**
	 * The plate regions as flat colour, darker at sea, with plate boundaries drawn in white.
	 */
	public static int[] plates(PlanetData d) {
		int w = d.w;
		int[] s = new int[w * d.h];
		for (int i = 0; i < s.length; i++) {
			int p = d.plate[i],
					x = i % w, e = (x + 1) % w + i - x, n = Math.min(i + w, s.length - 1),
					q = p == d.plate[e] && p == d.plate[n] ? p : 255;
			if (q < 255) {
				// Multiplicative hash so that neighbouring plate ids get unrelated colours. Each
				// channel lands in 90..229, scaled to 55% at sea.
				int h = (q & 0xff) * 0x9E3779B1;
				float f = d.metres[i] >= 0 ? 1f : .55f;
				s[i] = Math.round((90 + (h >>> 24) % 140) * f) << 16
						| Math.round((90 + (h >>> 16 & 0xff) % 140) * f) << 8
						| Math.round((90 + (h >>> 8 & 0xff) % 140) * f);
			} else s[i] = 0xFFFFFF;
		}
		return s;
	}

	/** Precipitation on a log scale, 100 mm up to about 4000 mm across the ramp; sea is flat dark blue. */
	public static int[] rain(PlanetData d) {
		float[][] ramp = { { 0, 150, 100, 60 }, { .5f, 230, 200, 90 },
				{ .75f, 60, 160, 60 }, { 1, 30, 70, 200 } };
		int[] s = new int[d.w * d.h];
		for (int i = 0; i < s.length; i++)
			s[i] = d.metres[i] < 0 ? 0x1A2A40 : ramp(ramp,
					(float) (Math.log10(Math.max(100, d.precipitation[i])) - 2) / 1.6f);
		return s;
	}

	/** One continuous blue-white-red ramp, -30 to 30 C. Ocean is drawn at half brightness. */
	public static int[] temperature(PlanetData d) {
		float[][] ramp = { { 0, 40, 60, 200 }, { .5f, 240, 240, 240 }, { 1, 200, 40, 30 } };
		int[] s = new int[d.w * d.h];
		for (int i = 0; i < s.length; i++) {
			// -30 C maps to 0 (blue), 0 C to 0.5 (white) and 30 C to 1 (red).
			int c = ramp(ramp, (d.temperature[i] + 30) / 60);
			// Halves each channel; the mask clears the bit each shift drags into the channel
			// below.
			s[i] = d.metres[i] < 0 ? c >> 1 & 0x7F7F7F : c;
		}
		return s;
	}

	/** Shaded relief over the band ramp: each land pixel darkens or lightens by the slope toward its
		east neighbour. Water is ramped by depth; lakes are one flat colour. */
	public static int[] height(PlanetData d) {
		float[][] c = Drift.COLORS;
		int[] s = new int[d.w * d.h];
		for (int i = 0; i < s.length; i++) {
			float m = d.metres[i], east = d.metres[(i % d.w + 1) % d.w + i - i % d.w];
			if (m >= 0 && !Float.isNaN(d.lakeMetres[i])) {
				s[i] = 0x3C82C8;
				continue;
			}
			// Water interpolates within COLORS stops 0..3 and land from stop 4 upward.
			int k = m < 0 ? 1 : 5;
			while (k < (m < 0 ? 3 : c.length - 1) && m > c[k][0]) k++;
			float f = Math.clamp((m - c[k - 1][0]) / (c[k][0] - c[k - 1][0]), 0, 1),
					shade = m < 0 ? 1 : Math.clamp(1 + (m - east) / 1500, .6f, 1.3f);
			int rgb = 0;
			for (int j = 1; j <= 3; j++)
				rgb = rgb << 8 | Math.round(Math.min(255, (c[k - 1][j] + f * (c[k][j] - c[k - 1][j])) * shade));
			s[i] = rgb;
		}
		return s;
	}

	/** The centre of every plate as (column, row), NaNs for a plate that covers no cell. */
	public static float[][] plateCentres(PlanetData d) {
		int n = d.plateVx.length;
		double[] cx = new double[n], cy = new double[n], cz = new double[n];
		int[] m = new int[n];
		for (int i = 0; i < d.plate.length; i++) {
			// Plate ids are stored as bytes and read unsigned, so ids go up to 255.
			int p = d.plate[i] & 0xFF;
			/** Columns wrap around the world, so they are averaged as angles. */
			double a = 2 * Math.PI * (i % d.w) / d.w;
			cx[p] += Math.cos(a);
			cy[p] += Math.sin(a);
			// Rows do not wrap, so they take a plain mean.
			cz[p] += i / d.w;
			m[p]++;
		}
		float[][] r = new float[n][];
		for (int p = 0; p < n; p++)
			r[p] = m[p] == 0 ? new float[] { Float.NaN, Float.NaN }
					: new float[] { Math.floorMod(Math.round(Math.atan2(cy[p], cx[p]) / (2 * Math.PI) * d.w), d.w),
							(float) (cz[p] / m[p]) };
		return r;
	}

	/** Piecewise-linear ramp over stops {t, r, g, b}. */
	private static int ramp(float[][] r, float t) {
		t = Math.clamp(t, 0, 1);
		int k = 1;
		while (k < r.length - 1 && t > r[k][0]) k++;
		float f = Math.clamp((t - r[k - 1][0]) / (r[k][0] - r[k - 1][0]), 0, 1);
		int c = 0;
		for (int j = 1; j <= 3; j++)
			c = c << 8 | Math.round(r[k - 1][j] + f * (r[k][j] - r[k - 1][j]));
		return c;
	}
}

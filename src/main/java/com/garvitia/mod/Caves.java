package com.garvitia.mod;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Vanilla's underground noise ({@code overworld/caves}), evaluated by hand.
 *
 * <p>The density functions are read from the registry as the game resolves them and wired to this
 * world's noises. They are not sampled at every block: a {@link Field} samples them on a coarse
 * lattice over a chunk column, and every block is read out of that lattice with trilinear
 * interpolation.
 */
final class Caves {
	/** Density added per block of depth below the surface. */
	static final double DENSITY_PER_BLOCK = 0.05;

	/** The sloped-depth band near the surface in which only the entrances carve. */
	static final double SURFACE_BAND = 1.5625;

	/** Lava lakes below this y. */
	static final int LAVA_BELOW = -54;

	static final int ROOF = 4;

	static final int FLOOR = 4;

	/** The lattice spacing in blocks, horizontally and vertically. */
	private static final int CELL_XZ = 4;
	private static final int CELL_Y = 8;
	/**
	 * Lattice points per horizontal axis: 16 / 4 = 4 cells across a chunk, plus one for the far
	 * edge, so 5.
	 */
	private static final int CORNERS = 16 / CELL_XZ + 1;

	private final DensityFunction spaghetti2d;
	private final DensityFunction roughness;
	private final DensityFunction entrances;
	private final DensityFunction noodle;
	private final DensityFunction pillars;
	private final NormalNoise cheese;
	private final NormalNoise layer;

	Caves(RegistryAccess registries, RandomState random) {
		var functions = registries.registryOrThrow(Registries.DENSITY_FUNCTION);
		// Registry density functions carry unbound noises; this visitor keeps every function as it
		// is and only rebinds each noise to this world's noise of the same key. A noise with no
		// registry key throws.
		var wire = new DensityFunction.Visitor() {
			@Override
			public DensityFunction apply(DensityFunction function) {
				return function;
			}

			@Override
			public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder holder) {
				return new DensityFunction.NoiseHolder(holder.noiseData(),
						random.getOrCreateNoise(holder.noiseData().unwrapKey().orElseThrow()));
			}
		};

		this.spaghetti2d = cave(functions, "spaghetti_2d", wire);
		this.roughness = cave(functions, "spaghetti_roughness_function", wire);
		this.entrances = cave(functions, "entrances", wire);
		this.noodle = cave(functions, "noodle", wire);
		this.pillars = cave(functions, "pillars", wire);
		// Cheese and layer are read as plain noises and combined by hand in Field.
		this.cheese = random.getOrCreateNoise(Noises.CAVE_CHEESE);
		this.layer = random.getOrCreateNoise(Noises.CAVE_LAYER);
	}

	private static DensityFunction cave(Registry<DensityFunction> functions, String name, DensityFunction.Visitor wire) {
		return functions.getOrThrow(ResourceKey.create(Registries.DENSITY_FUNCTION, ResourceLocation.withDefaultNamespace("overworld/caves/" + name)))
				.mapAll(wire);
	}

	/** The block position handed to the density functions. */
	private static final class Probe implements DensityFunction.FunctionContext {
		int x;
		int y;
		int z;

		@Override
		public int blockX() {
			return x;
		}

		@Override
		public int blockY() {
			return y;
		}

		@Override
		public int blockZ() {
			return z;
		}
	}

	/**
	 * The functions over a whole chunk column from {@code y0} to {@code y1}, sampled on the lattice
	 * and interpolated.
	 */
	final class Field {
		final int y0;
		final int ny;
		final float[] cheesy, entrance, tunnels, pillar, noodles;

		Field(int x0, int z0, int y0, int y1) {
			this.y0 = y0;
			// One layer per 8 blocks, plus one for the top end and one so that y = y1 still has a
			// layer above its cell. For example, y0 = -64 and y1 = 320 give 384 / 8 + 2 = 50
			// layers.
			this.ny = Math.floorDiv(y1 - y0, CELL_Y) + 2;
			int n = CORNERS * CORNERS * this.ny;
			this.cheesy = new float[n];
			this.entrance = new float[n];
			this.tunnels = new float[n];
			this.pillar = new float[n];
			this.noodles = new float[n];

			var p = new Probe();
			for (int cy = 0; cy < this.ny; cy++) {
				for (int cz = 0; cz < CORNERS; cz++) {
					for (int cx = 0; cx < CORNERS; cx++) {
						// x varies fastest, then z, then y; lerp relies on this layout through its
						// offsets +1, +CORNERS and +CORNERS².
						int i = cx + CORNERS * (cz + CORNERS * cy);
						p.x = x0 + cx * CELL_XZ;
						p.y = y0 + cy * CELL_Y;
						p.z = z0 + cz * CELL_XZ;

						// 4·l² is never negative, so the layer term only adds density, and
						// chambers open only where l is near zero. The cheese part is held to [-1,
						// 1].
						double l = layer.getValue(p.x, p.y * 8.0, p.z);
						cheesy[i] = (float) (4.0 * l * l + Mth.clamp(
								0.27 + cheese.getValue(p.x, p.y * 0.6666666666666666, p.z), -1.0, 1.0));
						entrance[i] = (float) entrances.compute(p);
						tunnels[i] = (float) (spaghetti2d.compute(p) + roughness.compute(p));
						double pl = pillars.compute(p);
						// Weak pillars become -1e6 so that the max in air never picks them, which
						// leaves no pillar there.
						pillar[i] = (float) (pl >= 0.03 ? pl : -1_000_000.0);
						noodles[i] = (float) noodle.compute(p);
					}
				}
			}
		}

		/**
		 * Whether the block at column-local {@code lx}, {@code lz} and world {@code y}, {@code depth}
		 * blocks below the surface, is carved out; {@code pillars} lets the pillars fill caves back in.
		 */
		boolean air(int lx, int y, int lz, int depth, boolean pillars) {
			// lx and lz must be 0..15, because / and % are only floors for non-negative values. y
			// must lie in y0..y1 so that the cell and the layer above it exist.
			int cx = lx / CELL_XZ;
			int cz = lz / CELL_XZ;
			int cy = Math.floorDiv(y - y0, CELL_Y);
			double fx = (lx % CELL_XZ) / (double) CELL_XZ;
			double fz = (lz % CELL_XZ) / (double) CELL_XZ;
			double fy = (y - y0 - cy * CELL_Y) / (double) CELL_Y;
			int i = cx + CORNERS * (cz + CORNERS * cy);
			// For example, depth 20 gives 1.0, inside the band; the band ends at depth 31.25.
			double sloped = depth * DENSITY_PER_BLOCK;

			double d;
			if (sloped < SURFACE_BAND) {
				/* Near the surface only the entrances carve, scaled by five and capped by the depth. */
				d = Math.min(sloped, 5.0 * lerp(entrance, i, fx, fy, fz));
			} else {
				/* Deeper down: cheese chambers (thinned towards the surface), entrances and tunnels,
				   optionally held up by pillars. */
				double caves = Math.min(lerp(cheesy, i, fx, fy, fz) + Mth.clamp(1.5 - 0.64 * sloped, 0.0, 0.5),
						lerp(entrance, i, fx, fy, fz));
				d = Math.min(caves, lerp(tunnels, i, fx, fy, fz));
				// Max raises density, so a pillar fills the cave back in where it is strong.
				if (pillars) d = Math.max(d, lerp(pillar, i, fx, fy, fz));
			}

			// Noodles carve in both branches; a negative density is air.
			return Math.min(d, lerp(noodles, i, fx, fy, fz)) < 0.0;
		}
	}

	/**
	 * i must be a cell's lower corner, with cx and cz at most 3 and cy at most ny - 2. The deltas
	 * are passed as x, z, y to match the corner order of the index layout.
	 */
	private static double lerp(float[] f, int i, double fx, double fy, double fz) {
		int up = CORNERS * CORNERS;
		return Mth.lerp3(fx, fz, fy,
				f[i], f[i + 1], f[i + CORNERS], f[i + CORNERS + 1],
				f[i + up], f[i + up + 1], f[i + up + CORNERS], f[i + up + CORNERS + 1]);
	}
}

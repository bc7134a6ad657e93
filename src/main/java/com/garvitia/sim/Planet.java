package com.garvitia.sim;

import static java.lang.Math.ceilDiv;
import static java.lang.Math.clamp;
import static java.lang.Math.floorMod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

/**
 * A planet as a plate-tectonics simulation on a map that wraps in longitude.
 *
 * <p>
 * Every cell of the surface is owned by one plate. A plate keeps its own crust: heights per
 * <i>local</i> cell, indexed by where that terrain sits on the plate. A plate moves by an offset
 * ({@link Plate#ox}, {@link Plate#oy}) and a rotation ({@link Plate#ang}) about its pivot
 * ({@link Plate#px}, {@link Plate#py}), so its crust is never redrawn while it moves.
 *
 * <p>
 * Each step composites the plates into {@link #owner} and {@link #height}, records where crust
 * sank, collided or spread apart, lets crust diffuse, and drives the plates by slab pull and a
 * mantle flow that gathers and scatters the continents. Small plates are recycled by cutting a new
 * plate from the largest one, and plates under strong back-arc stretch split.
 */
public final class Planet
{
	// ------------------------------------------------------------------
	// model constants
	// ------------------------------------------------------------------

	/** Height of seafloor crust; old seafloor cools down to this. */
	public static final float OCEAN = 1f;
	/** Height of new crust at a spreading ridge. */
	public static final float RIDGE = 1.8f;
	/** Height of continental crust. */
	public static final float CONTINENT = 4f;
	/** Crust at or above this height is land. */
	public static final float SEA_LEVEL = 2.5f;
	/** Largest crust height after diffusion. */
	public static final float MAX_CRUST = 12f;

	/** Height lost per step by submerged crust, down to {@link #OCEAN}. */
	static final float OCEAN_AGING = 0.004f;
	/** Share of a subducted cell's crust added to the overriding land. */
	static final float SUBDUCTION_UPLIFT = 0.15f;
	/** Share of a colliding continent's crust added to the cell. */
	static final float COLLISION_UPLIFT = 1f;
	/** Diffusion rate of height between neighbouring cells of one plate. */
	static final float DIFFUSION = 0.04f;
	/** Land higher than this flows outward. */
	static final float THICK = 5.5f;
	/** Flow rate of the crust above {@link #THICK}. */
	static final float THICK_FLOW = 0.2f;
	/** Largest rim speed of a plate's spin. */
	static final float SPIN_RIM = 0.15F;
	/** Rows within this distance of a plate's cells are scanned for a rotated plate. */
	static final int NEAR_ROWS = 4;
	/** Largest spin, in radians per step. */
	static final float SPIN_MAX = 0.004F;
	/** Slowdown of a plate per colliding cell. */
	static final float COLLISION_DRAG = 0.03f;
	/** Seafloor lower than this can sink at a plate boundary. */
	static final float OLD_OCEAN = 1.2f;
	/** Pull towards its trenches per sinking boundary cell of a plate. */
	static final float SLAB_PULL = 0.00025f;
	/** Share of its velocity a plate loses per step. */
	static final float MANTLE_DRAG = 0.05f;
	/** Largest speed of any plate. */
	static final float MAX_SPEED = 0.9F;
	/** Plates smaller than this fraction of the map are recycled. */
	static final float MIN_PLATE_FRACTION = 0.25f / 100f;
	/** Speed with which a recycled plate and the plate it was cut from are pushed apart. */
	static final float RIFT_SPEED = 0.3f;
	/** Back-arc stretch at which a cell counts as strongly stretched (see {@link #splitBackArc}). */
	static final float SPLIT_STRETCH = 0.4F;
	/** Strongly stretched cells a plate needs before it splits; also the least size of both parts. */
	static final int SPLIT_CELLS = 40;
	/** Largest trench distance of the strip that splits off. */
	static final int SPLIT_DEPTH = 7;
	/** Speed of a split strip away from its parent. */
	static final float SPLIT_SPEED = 0.15f;
	/** Steps for which a split strip keeps moving away from its parent. */
	static final int SPLIT_LIFE = 70;
	/** Least blurred stretch of a cell in the split strip. */
	static final float SPLIT_REACH = 0.05f;
	/** Steps between split checks. */
	static final int SPLIT_EVERY = 5;
	/** Steps for which a new plate is exempt from recycling and splitting. */
	static final int SPLIT_GRACE = 150;
	/** The shortest time between splits. */
	static final int SPLIT_GAP = 60;
	/** Share of the subduction and spreading records kept each step. */
	static final float SUBDUCTION_MEMORY = 0.97f;
	/** Subduction record above which a cell counts as an active trench. */
	static final float ARC_ACTIVITY = 5f;
	/** Spreading record above which a cell counts as an active ridge. */
	public static final float RIDGE_ACTIVITY = 2f;
	/** Nearest trench distance of volcanic arcs. */
	static final int ARC_MIN = 3;
	/** Farthest trench distance of volcanic arcs. */
	static final int ARC_MAX = 6;
	static final float ARC_LAND = SEA_LEVEL * .2f;
	/** Height an arc cell gains per step. */
	static final float ARC_GROWTH = 0.1F;
	/** Spacing of arc volcanoes, divided by the square root of {@link #volcanism}. */
	static final int ARC_SPACING = 10;
	/** Steps between hotspot eruptions. */
	static final int HOTSPOT_PERIOD = 20;
	/** Distance within which an eruption renews an existing seamount of the same plate. */
	static final int HOTSPOT_GAP = 4;
	/** Least separation speed of a rift. */
	static final float RIFT_SPREAD = 0.1f;
	/** Spacing of rift volcanoes, divided by the square root of {@link #volcanism}. */
	static final int RIFT_VOLCANO_SPACING = 40;
	/** Share of the collision record kept each step. */
	static final float COLLISION_MEMORY = 0.998f;
	/** Share of the orogeny record kept each step. */
	static final float OROGENY_MEMORY = 0.98f;
	/** Half size of the window in which strike-slip motion is measured. */
	static final int FAULT_WINDOW = 3;
	/** Distance from a fault up to which its side is marked. */
	static final int FAULT_REACH = 4;
	/** Least slip of a fault cell. */
	static final float FAULT_MIN_SLIP = 0.05F;
	/** Trench distance where back-arc stretch starts. */
	static final int BACKARC_FROM = 6;
	/** Trench distance where back-arc stretch ends. */
	static final int BACKARC_TO = 16;
	/** Advance towards the trench below which the back arc stretches. */
	static final float BACKARC_HOLD = 0.05F;
	/** Range of advance over which the stretch grows to full. */
	static final float BACKARC_RANGE = 0.25F;
	/** Strength of the mantle flow that gathers or scatters the continents. */
	static final float MANTLE_FLOW = 0.06F;
	/** Share of that flow in the north-south direction. */
	static final float FLOW_NORTH_SOUTH = 0.5f;
	/** Least steps of dispersal before gathering, and steps kept free before the planned breakup. */
	static final int DISPERSE_STEPS = 100;
	/** Steps left for drifting after the last breakup. */
	static final int FINAL_DRIFT = 150;
	/** Land counts as gathered once its spread is below this multiple of the starting spread. */
	static final float GATHERED = 1.2f;
	/** Persistence of the coast noise. */
	static final float COAST_ROUGHNESS = 0.68f;
	/** Warp distance of the coast noise. */
	static final float COAST_WARP = 120f;
	/** Share of the plates that are seeded on land. */
	static final float SUPERCONTINENT_PLATES = 0.4f;
	/** Persistence of the noise that shapes plate boundaries. */
	static final float RIFT_ROUGHNESS = 0.6f;
	/** Depth of ragged plate boundaries at a scale width of 1024. */
	static final float RIFT_RAGGED = 40f;

	/**
	 * Area shares of Earth's largest plates in descending order. Extra plates beyond these are
	 * tiny and shrink geometrically by {@link #MICRO_RATIO} from {@link #MICRO_FIRST}.
	 */
	static final double[] EARTH_PLATES = { 0.205, 0.115, 0.114, 0.109, 0.095, 0.09, 0.082, 0.037,
			0.031, 0.024, 0.017, 0.011, 0.01, 0.0095, 0.0064, 0.0059 };
	/** Share of the first plate beyond {@link #EARTH_PLATES}, and the ratio of each further one. */
	static final double MICRO_FIRST = 0.0045, MICRO_RATIO = 0.86;
	/** Weight of the distance from the continent centres in the land score. */
	static final float SHAPE_PULL = 0.7f;

	/**
	 * Map size in cells, and the width of one region. The map holds (w / scaleWidth)² regions in a
	 * square grid.
	 */
	public final int w, h, scaleWidth;

	public final Plate[] plates;
	/** Target area share of every plate; sums to 1. */
	private double[] shares;
	/** Crust height of every cell. */
	public final float[] height;
	/** The plate index that owns every cell. */
	public final int[] owner;
	/** Decaying record of where crust sank. */
	public final float[] subduction;
	/** Decaying record of where continents collided. */
	public final float[] collision;
	/** Faster decaying record of where continents collided. */
	public float[] orogeny;
	/** Decaying record of where new crust formed. */
	public final float[] spreading;
	/** Whether the map is based on real geography. */
	public final boolean earth;

	/** Strike-slip map of real geography. */
	private final float[] earthSlip;
	public final boolean[] earthLakes;
	/** Cells where new crust formed in the last step. */
	private final boolean[] gap;
	/**
	 * Construction and recycling draw from rnd, and hotspots and volcano placement from volcanic.
	 * Volcano draws therefore never shift the plate sequence.
	 */
	private final Random rnd, volcanic;
	/** Zero-mean noise that makes plate boundaries ragged. */
	private float[] rough;
	/** Noise that scales the growth of volcanic arcs. */
	private float[] arcIslands;
	final long seed;
	/** Fixed cells of the hotspots. */
	private final int[] hotspots;
	/** User-chosen volcano multiplier; 0 disables volcanoes. */
	private final float volcanism;
	/**
	 * Cosine and sine of every column's angle around the planet, used for circular means of
	 * columns across the wrap.
	 */
	private final double[] colCos, colSin;
	/** Seamounts as {cell, plate, step of last eruption}. */
	private final List<int[]> seamounts = new ArrayList<>();
	private int stepCount;
	/** Centre the continents gather towards or scatter from. */
	private double centreX, centreY;
	/** Continent centres of the regions when the map holds several scale widths. */
	private double[][] homes;
	/** The step at which gathering or scattering last started. */
	private int phaseStart;
	/**
	 * Same value as Plate.born, so the first split isn't held back by SPLIT_GAP.
	 */
	private int lastSplit = Integer.MIN_VALUE / 2;
	/** Mean distance of land from its centre at the start. */
	private final double firstSpread;
	/** Whether the continents are gathering. */
	private boolean gathering;

	private Random spinRnd;

	/** The step by which the continents break up for the last time. */
	private int lastBreakup = Integer.MAX_VALUE;

	/**
	 * One tectonic plate. Its crust is a map over <i>local</i> coordinates, indexed by where a
	 * piece of terrain sits on the plate, so terrain carries its relief as it moves.
	 *
	 * <p>The crust is stored in tiles that are allocated lazily; a missing tile holds no crust.
	 */
	public static final class Plate
		{
		/** Tile size in local cells. */
		static final int TILE = 64;

		/** Crust by tile; null tiles have no crust. */
		private final float[][] tiles;
		/** Tiles per row of tiles. */
		private final int tilesX;
		/** Local rows that hold crust owned by this plate. */
		final boolean[] rowHasCrust;
		/** Global rows near cells owned by this plate. */
		final boolean[] nearRow;

		/** Offset of the plate; the rounded values are used to look up crust. */
		float ox, oy;
		/**
		 * Crust lookups use these rounded offsets, never ox and oy.
		 */
		int oxi, oyi;
		/** Velocity in cells per step. */
		float vx, vy;
		/** The step at which this plate was split off. */
		int born = Integer.MIN_VALUE / 2;
		/** The plate this plate was split from, or -1. */
		int parent = -1;
		/** Unit direction in which a split plate moves away from its parent. */
		float pullX, pullY;
		/** Rotation angle about the pivot. */
		float ang;
		/** Angular velocity in radians per step. */
		float spin;
		/** Cached shear factors of the rotation: tan(-ang/2) and sin(-ang). */
		float tn, sn;
		/** The pivot of the rotation in local coordinates. */
		int px, py;

		Plate(final int w, final int h, final float vx, final float vy)
			{
			// Columns up to w - 1 must fall into the tilesX tiles of a row, so w must be a
			// multiple of TILE; h may be any size.
			this.tilesX = w / TILE;
			this.tiles = new float[this.tilesX * Math.ceilDiv(h, TILE)][];
			this.rowHasCrust = new boolean[h];
			this.nearRow = new boolean[h];
			this.vx = vx;
			this.vy = vy;
			}

		/** The crust at local position (lx, ly); 0 where there is none. */
		float get(final int lx, final int ly)
			{
			final float[] t = this.tiles[ly / TILE * this.tilesX + lx / TILE];
			// A crust of 0 means no crust. compositeRow treats only positive crust as present.
			return (t == null) ? 0 : t[ly % TILE * TILE + lx % TILE];
			}

		/** Sets the crust at local position (lx, ly); allocates a tile only for non-zero crust. */
		void set(final int lx, final int ly, final float c)
			{
			final int i = ly / TILE * this.tilesX + lx / TILE;
			if (this.tiles[i] == null)
				{
				// Writing zero into a missing tile leaves it missing, since it would read as 0
				// anyway.
				if (c == 0)
					return;
				// Rows are composited in parallel, and two of them may reach the same missing tile.
				synchronized (this)
					{
					if (this.tiles[i] == null)
						this.tiles[i] = new float[TILE * TILE];
					}
				}
			this.tiles[i][ly % TILE * TILE + lx % TILE] = c;
			}

		/** Clears a local row. */
		void clearRow(final int ly)
			{
			for (int tx = 0; tx < this.tilesX; tx++)
				{
				final float[] t = this.tiles[ly / TILE * this.tilesX + tx];
				if (t != null)
					Arrays.fill(t, ly % TILE * TILE, (ly % TILE + 1) * TILE, 0f);
				}
			}

		/** Discards all crust. */
		void clear()
			{
			for (int i = 0; i < this.tiles.length; i++) this.tiles[i] = null;
			}
		}

	// ------------------------------------------------------------------
	// construction: plates and their starting crust
	// ------------------------------------------------------------------

	/**
	 * Creates a planet with the default ocean fraction.
	 *
	 * @see #Planet(int, int, int, float, long)
	 */
	public Planet(final int w, final int h, final int plateCount, final long seed)
		{
		this(w, h, plateCount, PlanetSettings.DEFAULT.oceanFraction(), seed);
		}

	/**
	 * Creates a planet with the default volcano multiplier.
	 *
	 * @see #Planet(int, int, int, float, float, long)
	 */
	public Planet(final int w, final int h, final int plateCount, final float oceanFraction,
		final long seed)
		{
		this(w, h, plateCount, oceanFraction, 1f, seed);
		}

	/**
	 * Creates a planet whose scale width is the map width.
	 *
	 * @see #Planet(int, int, int, float, float, int, long)
	 */
	public Planet(final int w, final int h, final int plateCount, final float oceanFraction,
		final float volcanoes, final long seed)
		{
		this(w, h, plateCount, oceanFraction, volcanoes, w, seed);
		}

	/**
	 * Creates a planet with roughly {@code oceanFraction} ocean. The crust comes from
	 * {@link #continents(float, Random)}, and the plates are grown towards the area shares of
	 * {@link #plateShares(int, int)}.
	 *
	 * @param plateCount the number of plates
	 * @param oceanFraction the share of the map that is ocean
	 * @param volcanoes the volcano multiplier; 0 disables volcanoes
	 * @param scaleWidth the width of one region of the map
	 * @param seed the world seed
	 */
	public Planet(final int w, final int h, final int plateCount, final float oceanFraction,
		final float volcanoes, final int scaleWidth, final long seed)
		{
		this.w = w;
		this.h = h;
		this.scaleWidth = scaleWidth;
		this.volcanism = volcanoes;
		this.colCos = new double[w];
		this.colSin = new double[w];
		for (int x = 0; x < w; x++)
			{
			this.colCos[x] = Math.cos(2 * Math.PI * x / w);
			this.colSin[x] = Math.sin(2 * Math.PI * x / w);
			}

		this.seed = seed;
		this.earth = false;
		this.earthSlip = null;
		this.earthLakes = null;
		this.rnd = new Random(seed);
		// The crust must exist before growPlates, which seeds the first plates on land; continents
		// also sets centreX and homes.
		this.height = continents(oceanFraction, this.rnd);

		// Zero-mean roughness that makes plate boundaries ragged.
		this.rough = Noise.fbm(w, h, scaleWidth / 32, 2, new Random(seed * 131 + 3), COAST_ROUGHNESS);
		// Subtracting the mean keeps the roughness zero-mean, so raggedEdges moves boundaries both
		// ways about equally.
		float mean = 0;
		for (final float v : this.rough)
			mean += v / this.rough.length;
		for (int g = 0; g < this.rough.length; g++)
			this.rough[g] -= mean;

		// Arc growth noise, mapped so that the lower half is 0 and the top 40 % is 1.
		this.arcIslands = Noise.fbm(w, h, Math.max(8, scaleWidth / 64), 4, new Random(seed * 53 + 5));
		final float[] sorted = this.arcIslands.clone();
		Arrays.sort(sorted);
		final float from = sorted[(int) (sorted.length * .5f)];
		// Values from the median up to the 60th percentile map onto 0 to 1.
		final float to = sorted[(int) (sorted.length * .6)];
		for (int g = 0; g < this.arcIslands.length; g++)
			this.arcIslands[g] =
				clamp((this.arcIslands[g] - from) / (to - from), 0f, 1f);

		this.owner = growPlates(plateCount, this.rnd);
		raggedEdges(this.owner, g -> true);

		this.plates = new Plate[plateCount];
		for (int p = 0; p < plateCount; p++)
			{
			final double a = this.rnd.nextDouble() * Math.PI * 2, s = 0.2 + this.rnd.nextDouble() * .6;
			this.plates[p] = new Plate(w, h, (float) (Math.cos(a) * s), (float) (Math.sin(a) * s));
			}
		// Offsets and angle are still zero here, so every local cell equals its global cell.
		for (int g = 0; g < w * h; g++)
			this.plates[this.owner[g]].set(g % w, g / w, this.height[g]);
		// Pivot every plate at its centroid and give it a spin.
		this.spinRnd = new Random(seed * 97 + 11);
		final Centroids c0 = centroids();
		for (int p = 0; p < plateCount; p++)
			{
			// The column is already a whole number from floorMod; only the row needs rounding.
			this.plates[p].px = (int) c0.x()[p];
			this.plates[p].py = (int) Math.round(c0.y()[p]);
			setSpin(this.plates[p], c0.area()[p]);
			}
		final double[] spread = continentSpread();
		// Baseline for GATHERED: land counts as gathered once its spread falls below 1.2 times
		// this.
		this.firstSpread = spread[2];
		// A strong first push of the mantle flow.
		mantleFlow(20);

		markRows();
		this.subduction = new float[w * h];
		this.collision  = new float[w * h];
		this.spreading = new float[w * h];
		this.gap = new boolean[w * h];
		this.volcanic = new Random(seed * 31 + 7);
		// For example, a 1024 x 512 map has 524288 cells and gets 4 hotspots at multiplier 1.
		// Multiplier 0 gives none.
		this.hotspots = new int[Math.round(Math.max(2f, w * h / 131072f) * volcanoes)];
		for (int i = 0; i < this.hotspots.length; i++)
			this.hotspots[i]  = this.volcanic.nextInt(w) + (int)(h * (0.15 + 0.7 * this.volcanic.nextDouble())) * w;
		}

	// ------------------------------------------------------------------
	// plates and terrain
	// ------------------------------------------------------------------

	/**
	 * Owns every cell by growing the plates from seeds in cost order. Each plate's growth cost is
	 * {@code 1/sqrt(share)}, scaled per cell by {@code 0.2 + tough²} and a random factor, so
	 * boundaries follow the noise. In the first phase a plate stops at its target area; the second
	 * phase fills the rest from the owned neighbours.
	 */
	private	int[] growPlates(final int plateCount, final Random rnd)
		{
		final float[] tough = Noise.fbm(this.w, this.h, this.scaleWidth / 16, 2, rnd, RIFT_ROUGHNESS);
		final int[] own = new int[this.w * this.h];
		Arrays.fill(own, -1);
		final double[] cost = new double[plateCount];
		final double[] target = plateShares(plateCount, regions()); this.shares = target;
		final int[] start = new int[plateCount];
		for (int p = 0; p < plateCount; p++)
			{
			// Larger shares grow more cheaply. For example, a share of 0.205 costs about 2.21 per
			// unit and a share of 0.01 costs 10.
			cost[p] = 1 / Math.sqrt(target[p]);
			int s = rnd.nextInt(this.w * this.h), tries = 0;
			// The first plates are seeded on land.
			while (p < SUPERCONTINENT_PLATES * plateCount && tries++ < 1000
				&& this.height[s] < SEA_LEVEL)
				s = rnd.nextInt(this.w * this.h);
			start[p] = s;
			}
		final int[] area = new int[plateCount];

		final PriorityQueue<double[]> frontier = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		for (int p = 0; p < plateCount; p++)
			frontier.add(new double[] { 0, start[p], p });
		// Phase 0 grows every plate up to its target area; phase 1 fills the remaining cells.
		for (int phase = 0; phase < 2; phase++)
			{
			while (!frontier.isEmpty())
				{
				final double[] e = frontier.poll();
				final int g = (int) e[1], p = (int) e[2];
				// Cells can be queued by several plates; the cheapest claim wins and the rest are
				// dropped here.
				if (own[g] != -1)
					continue;
				// In phase 0 a plate at its target drops its claims for good; phase 1 re-queues
				// the leftovers.
				if (phase == 0 && area[p] >= target[p] * this.w * this.h)
					continue;
				own[g] = p;
				area[p]++;
				final int x = g % this.w, y = g / this.w;
				for (final int n : new int[] { floorMod(x - 1, this.w) + y * this.w,
					(x + 1) % this.w + y * this.w, y > 0 ? g - this.w : -1, y < this.h - 1 ? g + this.w : -1 })
					if (n >= 0 && own[n] == -1)
						frontier.add(new double[] { e[0]
							+ cost[p] * (0.2 + tough[n] * tough[n]) * (1 + rnd.nextDouble()),
							n, p });
				}
			// Queue every unowned cell next to an owned one for the owner of that neighbour.
			if (phase == 0)
				{
				for (int g = 0; g < this.w * this.h; g++)
					if (own[g] == -1)
						{
						final int x = g % this.w, y = g / this.w;
						for (final int n : new int[] { floorMod(x - 1, this.w) + y * this.w,
							(x + 1) % this.w + y * this.w, y > 0 ? g - this.w : -1, y < this.h - 1 ? g + this.w : -1 })
							if (n >= 0 && own[n] != -1)
								frontier.add(new double[] { 0, g, own[n] });
						}
				}
			}
		return own;
		}

	/**
	 * Makes boundaries between plates across land ragged: land cells within reach of such a
	 * boundary move to the other plate where the roughness noise outweighs their distance.
	 *
	 * @param moves the cells that may take part
	 * @return the cells that changed owner
	 */
	private int[] raggedEdges(final int[] own, final IntPredicate moves)
		{
		final float scale =  this.scaleWidth / 1024f;
		// Cells are considered up to 1.4 times the ragged depth; at scale width 1024 that is 56
		// cells.
		final float depth = RIFT_RAGGED * scale * 1.4f;
		final int[] dist = new int[this.w * this.h];
		final int[] other = new int[this.w * this.h];
		final int[] order = new int[this.w * this.h];
		Arrays.fill(dist, Integer.MAX_VALUE);
		int head = 0, tail = 0;
		// Seeds: land cells next to land of another plate.
		for (int g = 0; g < this.w * this.h; g++)
			if (this.height[g] >= SEA_LEVEL && moves.test(g))
				for (final int n : neighbours(g))
					if (n >= 0 && own[n] != own[g] && this.height[n] >= SEA_LEVEL && moves.test(n))
						{
						dist[g] = 0;
						other[g] = own[n];
						order[tail++] = g;
						// The first foreign neighbour found sets the plate the cell may move to.
						break;
						}
		// Distance from the boundary over land of the same plate.
		while (head < tail)
			{
			final int g = order[head++];
			if (dist[g] + 1 > depth)
				continue;
			for (final int n : neighbours(g))
				if (n >= 0 && dist[n] == Integer.MAX_VALUE && own[n] == own[g] &&
					this.height[n] >= SEA_LEVEL && moves.test(n))
					{
					dist[n] = dist[g] + 1;
					other[n] = other[g];
					order[tail++] = n;
					}
			}

		// A cell moves where the signed roughness exceeds its distance and it touches the other plate.
		final IntStream.Builder moved = IntStream.builder();
		for (int i = 0; i < tail; i++)
			{
			final int g = order[i];
			final int a = own[g], b = other[g];
			if (a == b)
				continue;
			// The sign depends on plate order. Positive noise moves cells from the lower plate
			// index to the higher one and negative noise the other way, so the two sides of a
			// boundary never both advance at one spot.
			if (RIFT_RAGGED * scale * this.rough[g] * (a < b ? 1 : -1) <= dist[g] + 0.5f)
				continue;
			// Cells are visited in order of distance, so a cell that moved lets the next cell
			// inward touch the other plate.
			for (final int n : neighbours(g))
				if (n >= 0 && own[n] == b)
					{
					own[g] = b;
					moved.add(g);
					break;
					}
			}
		return moved.build().toArray();
		}

	/** The four neighbours of a cell, wrapping in longitude; -1 beyond the top or bottom row. */
	private int[] neighbours(final int g)
		{
		final int x = g % this.w, y = g / this.w;
		return new int[] { floorMod(x - 1, this.w) + y * this.w, (x + 1) % this.w + y * this.w,
			y > 0 ? g - this.w : -1, y < this.h - 1 ? g + this.w : -1 };
		}

	/** The number of regions of the scale width on the map. */
	private int regions()
		{
		// For example, w = 2048 with scale width 1024 gives 4 regions.
		return (this.w/this.scaleWidth) * (this.w/this.scaleWidth);
		}

	/** Plate shares for a map of several regions: every region gets a copy of the shares. */
	static double[] plateShares(final int plateCount, final int scaleUnits)
		{
		if (scaleUnits == 1)
			return plateShares(plateCount);
		final double[] one = plateShares(ceilDiv(plateCount, scaleUnits));
		final double[] s = new double[plateCount];
		double sum = 0;
		for (int p = 0; p < plateCount; p++)
			sum += s[p] = one[p / scaleUnits];
		for (int p = 0; p < plateCount; p++)
			s[p] /= sum;
		return s;
		}

	/** Normalised area shares of {@code plateCount} plates. */
	public static double[] plateShares(final int plateCount)
		{
		final double[] s = new double[plateCount];
		double sum = 0, micro = MICRO_FIRST;
		for (int p = 0; p < plateCount; p++)
			{
			// Beyond the 16 listed plates the shares run 0.0045, 0.00387, and so on, before
			// normalising.
			s[p] = p < EARTH_PLATES.length ? EARTH_PLATES[p] : micro;
			if (p >= EARTH_PLATES.length)
				micro *= MICRO_RATIO;
			sum += s[p];
			}
		for (int p = 0; p < plateCount; p++)
			s[p] /= sum;
		return s;
		}

	/**
	 * The starting crust: warped noise plus a pull towards the continent centres. The score is cut
	 * at the quantile of {@code oceanFraction}; land gets up to one unit of relief above
	 * {@link #CONTINENT}, ocean a little above {@link #OCEAN}.
	 */
	private float[] continents(final float oceanFraction, final Random rnd)
		{
		final int base = this.scaleWidth / 8;
		final float[] n = Noise.fbm(this.w, this.h, base, 2, rnd, COAST_ROUGHNESS);
		final float[] wx = Noise.fbm(this.w, this.h, base, 8, rnd);
		final float[] wy = Noise.fbm(this.w, this.h, base, 8, rnd);

		// Sum of the octave weights of the noise, and the mean of the warp noise.
		float norm = 0;
		float wmean = 0;
		for (int cell = base; cell >= 2; cell /= 2)
			norm += (float) Math.pow(COAST_ROUGHNESS, Math.log((double) base / cell) / Math.log(2));
		for (int cell = base; cell >= 8; cell /= 2)
			wmean += .5f * (float) Math.pow(.5, Math.log((double) base / cell) / Math.log(2));

		// One continent centre per region.
		final int k = this.w / this.scaleWidth; final int sh = this.h / k;
		this.centreX = rnd.nextInt(this.scaleWidth);
		this.centreY = sh * (.4 + .2 * rnd.nextDouble());
		if (k > 1)
			{
			this.homes = new double[k * k][];
			for (int i = 0; i < this.homes.length; i++)
				this.homes[i] = i == 0 ? new double[] { this.centreX, this.centreY }
					: new double[] { i % k * this.scaleWidth + rnd.nextInt(this.scaleWidth),
						i / k * sh + sh * (.4 + .2 * rnd.nextDouble()) };
			}

		// Half axes of an ellipse that holds one region's land.
		final double land = (1 - oceanFraction) * this.w * this.h / (k * k);
		// An ellipse with b = 0.75 a has area 0.75 π a², so this a fits one region's land. When b
		// is capped by 0.4 sh the ellipse holds less.
		final double a = Math.sqrt(land / (0.75 * Math.PI));
		final double b = Math.min(0.75 * a, 0.4 * sh);
		final float[] score = new float[this.w * this.h];
		for (int g = 0; g < this.w * this.h; g++)
			{
			final int x = g % this.w, y = g / this.w;
			final int sx = Math.floorMod(Math.round(x + COAST_WARP * (wx[g] - wmean)), this.w);
			final int sy = Math.clamp(Math.round(y + COAST_WARP * (wy[g] - wmean)), 0, this.h - 1);
			// d is 1 on the rim of the ellipse, so the pull raises the score inside and lowers it
			// outside.
			double d = Math.hypot(dx(this.centreX, x) / a, (y - this.centreY) / b);
			if (this.homes != null)
				for (final double[] c : this.homes)
					d = Math.min(d, Math.hypot(dx(c[0], x) / a, (y - c[1]) / b));
			score[g] = n[sx + sy * this.w] / norm + SHAPE_PULL * (float) (1 - d);
			}

		// Sea level is the quantile of the ocean fraction.
		final float[] sorted = score.clone();
		Arrays.sort(sorted);
		// oceanFraction must be below 1, or the index runs past the array. About (1 -
		// oceanFraction) of the cells score above the threshold.
		final float threshold = sorted[(int) (sorted.length * oceanFraction)];

		final float[] crust = new float[this.w * this.h];
		for (int g = 0; g < crust.length; g++)
			crust[g] = score[g] > threshold
				? CONTINENT + Math.min(1, (score[g] - threshold) * 3)
				: OCEAN + rnd.nextFloat() * .3f;
		return crust;
		}

	// ------------------------------------------------------------------
	// real geography
	// ------------------------------------------------------------------

	/** The surface of Earth from real geography, {@code w x h} cells. */
	public static Planet earth(final int w, final int h, final long seed)
		{
		return new Planet(w, h, seed, new EarthData(w, h));
		}

	/** Builds a planet from real elevation, plates and boundary records; its plates don't move. */
	private Planet(final int w, final int h, final long seed, final EarthData e)
		{
		this.w = w;
		this.h = h;
		this.scaleWidth = w;
		this.seed = seed;
		this.earth = true;
		this.volcanism = 1f;
		this.colCos = new double[w];
		this.colSin = new double[w];
		for (int x = 0; x < w; x++)
			{
			this.colCos[x] = Math.cos(2 * Math.PI * x / w);
			this.colSin[x] = Math.sin(2 * Math.PI * x / w);
			}
		this.rnd = new Random(seed);
		this.volcanic = new Random(seed * 31 + 7);
		this.height = new float[w * h];
		for (int g = 0; g < w * h; g++)
			this.height[g] = SEA_LEVEL + fromMetres(e.elevation[g]);
		this.owner = e.plate.clone();
		// All plates start at rest without spin or rotation. rough, arcIslands, homes and spinRnd
		// stay null on this planet.
		this.plates = new Plate[e.plateCount];
		for (int p = 0; p < this.plates.length; p++)
			this.plates[p] = new Plate(w, h, 0, 0);
		for (int g = 0; g < w * h; g++)
			this.plates[this.owner[g]].set(g % w, g / w, this.height[g]);
		markRows();
		this.subduction = e.subduction;
		this.collision = e.collision;
		this.spreading = e.spreading;
		this.earthSlip = e.slip;
		this.earthLakes = e.lake;
		this.gap = new boolean[w * h];
		this.hotspots = new int[0];
		this.firstSpread = 0;
		}

	/** Circular mean column, mean row and mean distance from that centre of all land cells. */
	private double[] continentSpread()
		{
		double cs = 0, sn = 0, cy = 0, spread = 0;
		int n = 0;
		for (int g = 0; g < this.w * this.h; g++)
			if (this.height[g] >= SEA_LEVEL)
				{
				cs += this.colCos[g % this.w];
				sn += this.colSin[g % this.w];
				cy += g / this.w;
				n++;
				}
		if (n == 0)
			return new double[] { 0, this.h / 2.0, 0 };
		// atan2 gives -π to π. Converted to columns, truncated and wrapped: on w = 1024, -π/2
		// gives -256 and then 768.
		final double cx = floorMod((long) (Math.atan2(sn, cs) * this.w / (2 * Math.PI)), this.w);
		cy /= n;
		for (int g = 0; g < this.w * this.h; g++)
			if (this.height[g] >= SEA_LEVEL)
				spread += Math.hypot(dx(cx, g % this.w), g / this.w - cy);
		return new double[] { cx, cy, spread / n };
		}

	/** Plans the last breakup so that the continents drift for {@link #FINAL_DRIFT} steps after it. */
	public void plan(final int steps)
		{
		// For example, 1000 steps put the last breakup at step 850. Up to 150 steps put it at 0,
		// due at once.
		this.lastBreakup = Math.max(0, steps - FINAL_DRIFT);
		}

	/**
	 * Pushes every plate with land towards the continent centre while gathering and away from it
	 * while scattering, in proportion to its share of land. With a single region the phase switches
	 * to scattering once the land is gathered or the planned breakup is due, and back to gathering
	 * after {@link #DISPERSE_STEPS} of scattering.
	 */
	private void mantleFlow(final double scale)
		{
		// Only a single region switches phases. With several regions gathering stays false and
		// land is always pushed from its nearest centre.
		if (this.homes == null)
			{
			final double[] where = continentSpread();
			final boolean breakup = this.gathering
				&& (where[2] < GATHERED * this.firstSpread || this.stepCount >= this.lastBreakup);
			// Scattering turns into gathering after DISPERSE_STEPS, but only while more than
			// DISPERSE_STEPS remain before the planned breakup.
			if (breakup || !this.gathering && this.stepCount - this.phaseStart >= DISPERSE_STEPS
				&& this.lastBreakup - this.stepCount > DISPERSE_STEPS)
				{
				this.gathering = !breakup;
				this.phaseStart = this.stepCount;
				// The planned breakup fires once and is then cleared.
				if (breakup && this.stepCount >= this.lastBreakup)
					this.lastBreakup = Integer.MAX_VALUE;
				this.centreX = where[0];
				this.centreY = where[1];
				}
			else if (this.gathering)
				{
				this.centreX = where[0];
				// While gathering, the centre follows the land's column but stays on the middle
				// row.
				this.centreY = this.h / 2.0;
				}
			}
		final int n = this.plates.length;
		final double[] cos = new double[n], sin = new double[n], cy = new double[n];
		final int[] cont = new int[n], area = new int[n];
		for (int g = 0; g < this.w * this.h; g++)
			{
			final int p = this.owner[g];
			area[p]++;
			if (this.height[g] >= SEA_LEVEL)
				{
				cos[p] += this.colCos[g % this.w];
				sin[p] += this.colSin[g % this.w];
				cy[p] += g / this.w;
				cont[p]++;
				}
			}
		for (int p = 0; p < n; p++)
			{
			if (cont[p] == 0)
				continue;
			final double px = Math.atan2(sin[p], cos[p]) * this.w / (2 * Math.PI);
			double ddx = dx(this.centreX, px), ddy = cy[p] / cont[p] - this.centreY;
			double len = Math.hypot(ddx, ddy);
			// With several regions the nearest centre counts.
			if (this.homes != null)
				for (final double[] c : this.homes)
					{
					final double hx = dx(c[0], px), hy = cy[p] / cont[p] - c[1];
					if (Math.hypot(hx, hy) < len)
						{
						ddx = hx;
						ddy = hy;
						len = Math.hypot(hx, hy);
						}
					}
			// Plates within a cell of the centre get no push, which also avoids dividing by a tiny
			// length.
			if (len < 1)
				continue;
			// Dividing by len makes the push independent of distance. A plate that is half land
			// gets 0.06 × 0.5 = 0.03 per step, or 0.6 at the first push with scale 20. North-south
			// motion is halved.
			final double push = (this.gathering ? -1 : 1) * MANTLE_FLOW * scale * cont[p] / area[p] / len;
			setVelocity(this.plates[p], this.plates[p].vx + ddx * push,
				this.plates[p].vy + ddy * push * FLOW_NORTH_SOUTH);
			}
		}

	/** Converts a height above sea level to metres. */
	public static float metres(final float e)
		{
		// For example, 1 unit above sea level is 250 m and 4 units about 2300 m. OCEAN lies 1.5
		// units below, about -4050 m.
		return (e >= 0) ? 250f * (float) Math.pow(e, 1.6) : 2700f * e;
		}

	/** Converts metres to a height above sea level; the inverse of {@link #metres(float)}. */
	public static float fromMetres(final float m)
		{
		return (m >= 0) ? (float) Math.pow(m / 250f, 1 / 1.6f) : m / 2700f;
		}

	// ------------------------------------------------------------------
	// plate geometry and per-cell crust access
	// ------------------------------------------------------------------

	/** Crust of {@code p} at global cell {@code (gx,gy)}. */
	private float crustAt(final Plate p, final int gx, final int gy)
		{
		final int l = local(p, gx, gy);
		return p.get(l % this.w, l / this.w);
		}

	/** Sets the crust of {@code p} at global cell {@code (gx,gy)}. */
	private void setCrust(final Plate p, final int gx, final int gy, final float c)
		{
		final int l = local(p, gx, gy);
		p.set(l % this.w, l / this.w, c);
		}

	/**
	 * Local index of global cell {@code (gx,gy)} on {@code p}: removes the offset, then undoes the
	 * rotation about the pivot with three shears.
	 */
	private int local(final Plate p, final int gx, final int gy)
		{
		int tx = floorMod(gx - p.oxi, this.w), ty = floorMod(gy - p.oyi, this.h);
		if (p.ang == 0)
			return tx + ty * this.w;
		int x = wrapW(tx - p.px), y = wrapH(ty - p.py);
		// Three rounded shears undo the rotation about the pivot. Each shear moves whole rows or
		// columns by an integer amount, so it is a one-to-one map of the grid, and rotated crust
		// neither overlaps nor leaves holes. The second shear must use the x produced by the
		// first.
		x = wrapW(x - Math.round(p.tn * y)); y = wrapH(y + Math.round(p.sn * x));
		x = wrapW(x - Math.round(p.tn * y));
		return floorMod(p.px + x, this.w) + floorMod(p.py + y, this.h) * this.w;
		}

	/** The inverse of {@link #local}: global index of local cell {@code l} on {@code p}. */
	private int global(final Plate p, final int l)
		{
		int x = l % this.w, y = l / this.w;
		if (p.ang != 0)
			{
			x = wrapW(x - p.px); y = wrapH(y - p.py);
			// The same three shears in reverse order with opposite signs. Each undoes its
			// counterpart in local exactly, so global(p, local(p, gx, gy)) gives back the cell.
			x = wrapW(x + Math.round(p.tn * y)); y = wrapH(y - Math.round(p.sn * x));
			x = wrapW(x + Math.round(p.tn * y)) + p.px; y += p.py;
			}
		return floorMod(x + p.oxi, this.w) + floorMod(y + p.oyi, this.h) * this.w;
		}

	/** {@code v} wrapped into {@code [-w/2, w/2)}. */
	private int wrapW(final int v)
		{
		// For example, with w = 1024, 600 becomes -424.
		return floorMod(v + this.w / 2, this.w) - this.w / 2;
		}

	/** {@code v} wrapped into {@code [-h/2, h/2)}. */
	private int wrapH(final int v)
		{
		return floorMod(v + this.h / 2, this.h) - this.h / 2;
		}

	/** Draws a random spin for {@code p} whose rim speed is at most {@link #SPIN_RIM}. */
	private void setSpin(final Plate p, final int area)
		{
		// Radius of a disc of that area, so spin × r is the rim speed. Area 10000 gives r ≈ 56 and
		// at most 0.0027; area 1000 gives a limit of 0.0084, which is clamped to 0.004.
		final double r = Math.sqrt(Math.max(1, area) / Math.PI);
		p.spin = (float) clamp((spinRnd.nextDouble() * 2 - 1) * SPIN_RIM / r, -SPIN_MAX, SPIN_MAX);
		}

	/** East velocity of plate {@code p} at cell {@code g}, including its spin. */
	private float velX(final int p, final int g)
		{
		final Plate q = this.plates[p];
		// Rigid rotation: east speed falls with the row offset from the pivot, which sits at pivot
		// plus offset in global cells.
		return q.spin == 0 ? q.vx : q.vx - q.spin * wrapH(g / this.w - q.py - q.oyi);
		}

	/** South velocity of plate {@code p} at cell {@code g}, including its spin. */
	private float velY(final int p, final int g)
		{
		final Plate q = this.plates[p];
		return q.spin == 0 ? q.vy : q.vy + q.spin * wrapW(g % this.w - q.px - q.oxi);
		}

	/**
	 * Rewrites the crust of the cells plate {@code p} owns in unrotated local coordinates without
	 * an integer offset, with the new pivot {@code (px,py)}.
	 */
	private void relay(final int p, final int px, final int py)
		{
		final Plate q = this.plates[p];
		final float[] crust = new float[this.w * this.h];
		for (int g = 0; g < this.w * this.h; g++)
			if (this.owner[g] == p)
				crust[g] = crustAt(q, g % this.w, g / this.w);
		q.clear();
		// Only the rounded part is removed, so sub-cell motion carries on. For example, ox 12.4
		// with oxi 12 becomes 0.4, and ox 12.6 with oxi 13 becomes -0.4.
		q.ox -= q.oxi; q.oy -= q.oyi;
		q.oxi = q.oyi = 0; q.ang = q.tn = q.sn = 0;
		q.px = px; q.py = py;
		for (int g = 0; g < this.w * this.h; g++)
			if (crust[g] != 0)
				q.set(g % this.w, g / this.w, crust[g]);
		}

	// ------------------------------------------------------------------
	// plate motion
	// ------------------------------------------------------------------

	/**
	 * One simulation step: moves the plates, composites them, lets crust diffuse, updates the
	 * plate velocities, recycles and splits plates and lets the hotspots erupt.
	 */
	public void step()
		{
		// Seamounts ride their plate: remember their local cells before the plates move.
		final int[] riding = new int[this.seamounts.size()];
		// Local cells are taken before the offsets change so that global() can place each seamount
		// after the move.
		for (int i = 0; i < riding.length; i++)
			riding[i] = local(this.plates[this.seamounts.get(i)[1]],
				this.seamounts.get(i)[0] % this.w, this.seamounts.get(i)[0] / this.w);

		// Step 1: motion. A plate that moves to a new row loses the crust that wraps around.
		for (final Plate p : this.plates)
			{
			p.ox += p.vx; p.oy += p.vy;
			p.oxi = Math.round(p.ox);
			if (p.spin != 0)
				{
				p.ang += p.spin;
				p.tn = (float) Math.tan(-p.ang / 2); p.sn = (float) Math.sin(-p.ang);
				}
			// The rounded row offset changes by at most one per step because setVelocity caps
			// speed at MAX_SPEED < 1. So clearing one row is enough to drop the crust that would
			// wrap over a pole.
			final int noy = Math.round(p.oy);
			if (noy != p.oyi)
				{
				final int gy = noy < p.oyi ? this.h - 1 : 0;
				p.oyi = noy;
				if (p.ang == 0)
					p.clearRow(floorMod(gy - noy, this.h));
				else
					for (int x = 0; x < this.w; x++)
						{
						final int l = local(p, x, gy);
						p.set(l % this.w, l / this.w, 0);
						}
				}
			}
		// Seamounts move with their plate; those that wrapped over a pole are dropped.
		for (int i = riding.length - 1; i >= 0; i--)
			{
			final int[] s = this.seamounts.get(i);
			final int g = global(this.plates[s[1]], riding[i]);
			// A jump of more than half the height in rows means the cell wrapped over a pole.
			if (Math.abs(g / this.w - s[0] / this.w) > this.h / 2)
				this.seamounts.remove(i);
			else
				s[0] = g;
			}

		// Step 2: composite the plates row by row.
		final AtomicIntegerArray collisions = new AtomicIntegerArray(this.plates.length);
		// Area is counted before compositing, so every row compares plates by the same snapshot.
		final int[] area = new int[this.plates.length];
		for (final int o : this.owner)
			area[o]++;

		// No constructor sets orogeny, so it is created on the first step.
		if (this.orogeny== null)
			this.orogeny = new float[this.w * this.h];

		// Rows run in parallel. Each row writes only its own cells of owner, height and the
		// records, and collision counts go through the atomic array.
		IntStream.range(0, this.h).parallel().forEach(y -> compositeRow(y, collisions, area));
		spreadEvenly();
		growArcs();

		// Step 3: drag. Plates that collided slow down.
		for (int p = 0; p < this.plates.length; p++)
			{
			// For example, 10 colliding cells give a factor 1 / 1.3 ≈ 0.77 on velocity and spin.
			final float drag = 1 / (1 + COLLISION_DRAG * collisions.get(p));
			this.plates[p].vx *= drag; this.plates[p].vy *= drag; this.plates[p].spin *= drag;
			}

		// Step 4: diffusion.
		final float[] next = this.height.clone();
		IntStream.range(0, this.h).parallel().forEach(y -> diffuseRow(y, next));
		System.arraycopy(next, 0, this.height, 0, this.height.length);
		this.seamounts.removeIf(s  -> this.owner[s[0]] != s[1]);

		// Step 5: slab pull and mantle flow.
		Centroids c = centroids();
		slabPull(c);
		mantleFlow(1);
		// A young split plate moves with its parent plus its own push.
		for (final Plate q : this.plates)
			if (q.parent >= 0)
				{
				final float roll = this.stepCount - q.born < SPLIT_LIFE ? SPLIT_SPEED : 0;
				setVelocity(q, this.plates[q.parent].vx + q.pullX * roll, this.plates[q.parent].vy + q.pullY * roll);
				}

		// Step 6: recycle small plates, at most one per region.
		for (int i = 1; recyclePlate(c); i++)
			{
			if (i >= regions())
				break;
			c = centroids();
			}

		// Step 7: back-arc splits.
		if (this.stepCount % SPLIT_EVERY == 0 && this.stepCount - this.lastSplit >= SPLIT_GAP)
			splitBackArc();
		// Recycling and splitting may hand cells to other plates, so seamounts take the current
		// owner of their cell.
		for (final int[] s : this.seamounts)
			s[1] = this.owner[s[0]];

		// Step 8: hotspots erupt, renewing a nearby seamount of the same plate or adding one.
		if (++this.stepCount % HOTSPOT_PERIOD == 0)
			{
			for (final int g : this.hotspots)
				{
				int[] found = null;
				// When several seamounts are in reach, the last one in the list is renewed.
				for (final int[] s : this.seamounts)
					if (s[1] == this.owner[g] && Math.hypot(dx(s[0] % this.w, g % this.w), s[0] / this.w - g / this.w) < HOTSPOT_GAP)
						found = s;
				if (found != null)
					found[2] = this.stepCount;
				else
					this.seamounts.add(new int[] { g, this.owner[g], this.stepCount });
				}
			}
		// Composite of the next step relies on these marks, so they must follow every change of
		// owners or offsets.
		markRows();
		}

	/**
	 * Marks for every plate the local rows holding its cells and the global rows within
	 * {@link #NEAR_ROWS} of them.
	 */
	private void markRows()
		{
		for (final Plate p : this.plates)
			{
			Arrays.fill(p.rowHasCrust, false);
			Arrays.fill(p.nearRow, false);
			}
		for (int y = 0; y < this.h; y++)
			for (int x = 0; x < this.w; x++)
				{
				final Plate p = this.plates[this.owner[x + y * this.w]];
				p.rowHasCrust[floorMod(y - p.oyi, this.h)] = true;
				for (int k = Math.max(0, y - NEAR_ROWS); k <= Math.min(this.h - 1, y + NEAR_ROWS); k++)
					p.nearRow[k] = true;
				}
		}

	/** Trench map: 1 at sinking cells of converging boundaries. */
	public float [] trenches()
		{
		final float [] trench = new float[this.w* this.h];
		// The last row has no south neighbour, so it is skipped entirely.
		for (int y = 0; y < this.h-1; y++)
			for (int x = 0; x < this.w; x++)
				{
				final int g = x + y * this.w;
				for (int k = 0; k < 2; k++)   // east neighbour, then south neighbour
					{
					final int n = k == 0 ? (x + 1) % this.w + y * this.w : g + this.w;
					final int s = sinker(g, n);
					if (s>=0)
						{
						// Positive when cell g moves towards its neighbour.
						final float closing = k == 0
							? velX(this.owner[g], g) - velX(this.owner[n], n)
							: velY(this.owner[g], g) - velY(this.owner[n], n);
						if (closing > 0.1f)
							trench[s] = 1;
						}
					}
				}
		return trench;
		}

	/** Rift map: 1 at land cells on both sides of a diverging boundary. */
	public float [] rifts()
		{
		final float [] rift = new float[this.w* this.h];
		for (int y = 0; y < this.h-1; y++)
			for (int x = 0; x < this.w; x++)
				{
				final int g = x + y * this.w;
				for (int k = 0; k < 2; k++)
					{
					final int n = k == 0 ? (x + 1) % this.w + y * this.w : g + this.w;
					final int sa = this.owner[g];
					final int sb = this.owner[n];
					if (sa == sb || this.height[g] < SEA_LEVEL || this.height[n] < SEA_LEVEL)
						continue;
					// Positive when the two sides move apart.
					final float apart = k == 0
						? velX(sb, n) - velX(sa, g)
						: velY(sb, n) - velY(sa, g);
					if (apart > RIFT_SPREAD)
						rift[n] = rift[g] = 1;
					}
				}
		return rift;
		}

	/**
	 * Strike-slip rate at every boundary cell: the relative velocity of the neighbouring plates
	 * along the boundary, measured in a window of {@link #FAULT_WINDOW} cells.
	 */
	public float [] strikeSlip()
		{
		if (this.earthSlip != null)
			return this.earthSlip.clone();
		final float [] slip = new float[this.w* this.h];
		for (int y = 0; y < this.h; y++)
			for (int x = 0; x < this.w; x++)
				{
				final int g = x + y * this.w;
				final int a = this.owner[g];
				boolean edge = false;
				for (final int nb : new int[] { floorMod(x-1,this.w)+y*this.w, (x+1)%this.w+y*this.w,
										y>0?g-this.w:g, y<this.h-1?g+this.w:g })
					edge|=this.owner[nb]!= a;
				if (!edge)
					continue;
				// Inverse-square weighted normal towards the other plates and their mean velocity.
				float nx=0, ny=0, vx=0, vy=0;
				for (int dy = -FAULT_WINDOW; dy <= FAULT_WINDOW; dy++)
					for (int dx = -FAULT_WINDOW; dx <= FAULT_WINDOW; dx++)
						{
						final int yy = y + dy;
						if (yy < 0 || yy >= this.h || (dx == 0 && dy == 0))
							continue;
						final int nbc = floorMod(x + dx, this.w) + yy * this.w;
						final int b = this.owner[nbc];
						if (b != a)
							{
							final float k = 1f / (dx * dx + dy * dy);
							nx += dx * k; ny += dy * k;
							vx += velX(b, nbc) * k; vy += velY(b, nbc) * k;
							}
						}
				float wsum = 0;
				final float len = (float) Math.hypot(nx, ny);
				// A zero normal means the other plates surround the cell evenly; wsum is positive
				// whenever len isn't zero.
				if (len == 0)
					continue;
				for (int dy = -FAULT_WINDOW; dy <= FAULT_WINDOW; dy++)
					for (int dx = -FAULT_WINDOW; dx <= FAULT_WINDOW; dx++)
						{
						final int yy = y + dy;
						if (yy < 0 || yy >= this.h || (dx == 0 && dy == 0))
							continue;
						final int nbc = floorMod(x + dx, this.w) + yy * this.w;
						final int b = this.owner[nbc];
						if (b != a)
							{
							final float k = 1f / (dx * dx + dy * dy);
							wsum += k;
							}
						}

				// The tangential part of the relative velocity.
				final float rx = vx / wsum - velX(a, g);
				final float ry = vy / wsum - velY(a, g);
				// Cross product with the unit normal: the part of the relative velocity along the
				// boundary.
				slip[g] = Math.abs(rx * ny - ry * nx) / len;
				}
		return slip;
		}

	/**
	 * Fault zones from {@link #strikeSlip}: the signed distance from the fault into each side (its
	 * sign tells the side, {@link #FAULT_REACH} far away), and the blurred slip rate.
	 */
	public float[][] faultZones()
		{
		final float[] slip = strikeSlip();
		final float[] side = new float[this.w * this.h];
		final float[] rate = new float[this.w * this.h];
		final int[] dist = new int[this.w * this.h];
		final int[] across = new int[this.w * this.h];
		final int[] queue = new int[this.w * this.h];
		Arrays.fill(dist, Integer.MAX_VALUE);
		// Cells out of reach read as FAULT_REACH.
		Arrays.fill(side, FAULT_REACH);
		int n = 0;
		for (int g = 0; g < this.w * this.h; g++)
			if (slip[g] >= FAULT_MIN_SLIP)
				{
				final int x = g % this.w, y = g / this.w;
				for (final int nb : new int[] { Math.floorMod(x - 1, this.w) + y * this.w, (x + 1) % this.w + y * this.w,
					y > 0 ? g - this.w : g, y < this.h - 1 ? g + this.w : g })
					if (this.owner[nb]!=this.owner[g])
						across[g] = this.owner[nb];
				dist[queue[n++] = g] = 0; rate[g] = slip[g];
				}
		// Spread the distance into the own plate.
		for (int i = 0; i < n; i++)
			{
			final int c = queue[i];
			final int x = c % this.w, y = c / this.w;
			// The sign compares the two plate indices, so the sides of one fault get opposite
			// signs. Fault cells get ±0.5 and the farthest marked cells ±3.5.
			side[c] = (this.owner[c] > across[c] ? 1 : -1) * (dist[c] + .5f);
			if (dist[c] == FAULT_REACH - 1)
				continue;
			for (final int nb : new int[] { Math.floorMod(x - 1, this.w) + y * this.w, (x + 1) % this.w + y * this.w,
				y > 0 ? c - this.w : -1, y < this.h - 1 ? c + this.w : -1 })
				if (nb >= 0 && dist[nb] == Integer.MAX_VALUE && this.owner[nb] == this.owner[c])
					{
					dist[queue[n++] = nb] = dist[c] + 1; across[nb] = across[c];
					rate[nb] = 0; // slip is recorded only on the fault itself
					}
			}
		Geology.blur(side, this.w, this.h);
		for (int pass = 0; pass < 2; pass++)
			Geology.blur(rate, this.w, this.h);
		return new float[][] { side, rate };
		}

	/**
	 * Back-arc stretch and trench distance. Land between {@link #BACKARC_FROM} and
	 * {@link #BACKARC_TO} cells behind an active trench stretches where its plate doesn't advance
	 * towards that trench.
	 */
	public float[][] backArc()
		{
		final float[] stretch = new float[this.w * this.h];
		final float[] dist = new float[this.w * this.h];

		if (this.earth)
			return new float[][] { stretch, dist };

		final int[] steps = new int[this.w * this.h];
		final int[] source = new int[this.w * this.h];
		final int[] queue = new int[this.w * this.h];
		Arrays.fill(steps, Integer.MAX_VALUE);
		int n = 0;
		for (int g = 0; g < this.w * this.h; g++)
			if (this.subduction[g] > ARC_ACTIVITY)
				{
				steps[queue[n++] = g] = 0; source[g] = g;
				}
		for (int i = 0; i < n; i++)
			{
			final int c = queue[i];
			final int x = c % this.w, y = c / this.w;
			final float tx = (float) dx(x, source[c] % this.w), ty = source[c] / this.w - y;
			final float len = (float) Math.hypot(tx, ty);
			dist[c] = len;
			if (len >0 && this.height[c] >= SEA_LEVEL)
				{
				final Plate p = this.plates[this.owner[c]];
				final float advance = (velX(this.owner[c], c) * tx + velY(this.owner[c], c) * ty) / len;
				// The zone rises from 0 at 6 cells to 1 at 8 and falls back to 0 between 12 and
				// 16.
				final float zone = clamp((len - BACKARC_FROM) / 2f, 0, 1)
									* clamp((BACKARC_TO - len) / 4f, 0, 1);
				// Full stretch where the plate moves away from its trench at 0.2 or more; none
				// where it advances by at least 0.05.
				stretch[c] = zone * clamp((BACKARC_HOLD - advance) / BACKARC_RANGE, 0, 1);
				}
			// Growth stops at BACKARC_TO + 2 grid steps. The stretch uses the straight-line
			// distance to the source, which never exceeds the step count.
			if (steps[c] == BACKARC_TO + 2)
				continue;
			for (final int nb : new int[] { Math.floorMod(x - 1, this.w) + y * this.w, (x + 1) % this.w + y * this.w,
				y > 0 ? c - this.w : -1, y < this.h - 1 ? c + this.w : -1 })
				if (nb >= 0 && steps[nb] == Integer.MAX_VALUE && this.owner[nb] == this.owner[c])
					{
					steps[queue[n++] = nb] = steps[c] + 1; source[nb] = source[c];
					}
			}
		for (int pass = 0; pass < 2; pass++)
			{
			Geology.blur(stretch, this.w, this.h);
			Geology.blur(dist, this.w, this.h);
			}
		return new float[][] { stretch, dist };
		}

	/** Sets the height of cell {@code g} and the crust of its plate. */
	void setLandHeight(final int g, final float crust)
		{
		// Height and plate crust must change together; otherwise the next composite restores the
		// height from the crust.
		this.height[g] = crust;
		setCrust(this.plates[this.owner[g]], g % this.w, g / this.w, crust);
		}

	/**
	 * Distance in cells from the nearest active trench within the same plate, up to {@code depth};
	 * {@link Integer#MAX_VALUE} beyond.
	 */
	public int[] trenchDistance(final int depth)
		{
		final int[] dist = new int[this.w * this.h];
		final int[] queue = new int[this.w * this.h];
		Arrays.fill(dist, Integer.MAX_VALUE);
		int n = 0;
		for (int g = 0; g < this.w * this.h; g++)
			if (this.subduction[g] > ARC_ACTIVITY)
				dist[queue[n++] = g] = 0;
		for (int i = 0; i < n; i++)
			{
			final int c = queue[i];
			final int x = c % this.w, y = c / this.w;
			// Cells farther than depth steps stay at MAX_VALUE; spreading never leaves the plate.
			if (dist[c] == depth)
				continue;
			for (final int nb : new int[] { Math.floorMod(x - 1, this.w) + y * this.w, (x + 1) % this.w + y * this.w,
				y > 0 ? c - this.w : -1, y < this.h - 1 ? c + this.w : -1 })
				if (nb >= 0 && dist[nb] == Integer.MAX_VALUE && this.owner[nb] == this.owner[c])
					dist[queue[n++] = nb] = dist[c] + 1;
			}
		return dist;
		}

	// ------------------------------------------------------------------
	// volcanoes
	// ------------------------------------------------------------------

	/**
	 * Volcanoes: arc volcanoes behind active trenches, seamounts from hotspots and rift volcanoes,
	 * spaced by {@link #volcanism}.
	 */
	public List<Volcano> volcanoes()
		{
		if (this.earth)
			return List.of();
		final int[] dist = trenchDistance(ARC_MAX);
		final List<Integer> candidates = new ArrayList<>();
		for (int g = 0; g < this.w * this.h; g++)
			if (dist[g] >= ARC_MIN && dist[g] <= ARC_MAX)
				candidates.add(g);
		// Each call draws from volcanic, so repeated calls place volcanoes differently.
		Collections.shuffle(candidates, this.volcanic);
		final List<Volcano> out = new ArrayList<>();
		final double spacing = ARC_SPACING / Math.sqrt(this.volcanism);
		// A multiplier of 0 yields no arc volcanoes. For example, multiplier 4 gives a spacing of
		// 5 cells.
		for (final int c : this.volcanism > 0 ? candidates : List.<Integer>of())
			if (out.stream().noneMatch(v -> Math.hypot(dx(v.u(), c % this.w), v.v() - c / this.w) < spacing))
				out.add(new Volcano(c % this.w, c / this.w, false, 0, this.volcanic.nextFloat(), Float.NaN, Volcano.ARC_SPREAD));
		for (final int[] s : this.seamounts)
			out.add(new Volcano(s[0] % this.w, s[0] / this.w, true, this.stepCount - s[2],
				this.volcanic.nextFloat(), Float.NaN, Volcano.SHIELD_SPREAD));

		final float[] rift = rifts();
		for (int g = 0; g < rift.length && this.volcanism > 0; g++)
			if (rift[g] != 0)
				{
				boolean crowded = false;
				for (final Volcano v : out)
					crowded |= Math.hypot(dx(v.u(), g % this.w), v.v() - g / this.w) < RIFT_VOLCANO_SPACING / Math.sqrt(this.volcanism);
				if (!crowded)
					out.add(new Volcano(g % this.w, g / this.w, false, 0, this.volcanic.nextFloat(), Float.NaN, Volcano.ARC_SPREAD));
				}

		return out;
		}

	// ------------------------------------------------------------------
	// plate centroids and forces
	// ------------------------------------------------------------------

	/** Centroid column and row and the area of every plate. */
	private record Centroids(double[] x, double[] y, int[] area) {}

	/** The centroids of all plates; the column is a circular mean. */
	private Centroids centroids()
		{
		final int n = this.plates.length;
		final double[] cos = new double[n], sin = new double[n], cy = new double[n];
		final int[] area = new int[n];
		for (int g = 0; g < this.w * this.h; g++)
			{
			final int p = this.owner[g];
			cos[p] += this.colCos[g % this.w];
			sin[p] += this.colSin[g % this.w];
			cy[p] += g / this.w;
			area[p]++;
			}
		final double[] cx = new double[n];
		for (int p = 0; p < n; p++)
			{
			cx[p] = floorMod((long) (Math.atan2(sin[p], cos[p]) * this.w / (2 * Math.PI)), this.w);
			// A plate without cells keeps row 0 and column 0.
			if (area[p] > 0)
				cy[p] /= area[p];
			}
		return new Centroids(cx, cy, area);
		}

	/** Signed shortest column offset from {@code a} to {@code b}. */
	private double dx(final double a, final double b)
		{
		// The offset is truncated to whole columns. For example, w = 1024, a = 1000 and b = 10
		// give 34.
		return floorMod((long) (b - a + this.w / 2), this.w) - this.w / 2;
		}

	/**
	 * Slab pull: every plate is pulled from its centroid towards the boundary cells where it sinks,
	 * and loses {@link #MANTLE_DRAG} of its velocity.
	 */
	private void slabPull(final Centroids c)
		{
		final double[] fx = new double[this.plates.length], fy = new double[this.plates.length];
		for (int y = 0; y < this.h; y++)
			for (int x = 0; x < this.w; x++)
				{
				final int g = x + y * this.w;
				for (int k = 0; k < 2; k++)
					{
					final int nb = k == 0 ? (x + 1) % this.w + y * this.w : (y < this.h - 1 ? g + this.w : -1);
					if (nb >= 0 && this.owner[nb] != this.owner[g])
						{
						final int sink = sinker(g, nb);
						if (sink >= 0)
							{
							final int p = this.owner[sink];
							final double dx = dx(c.x[p], sink % this.w), dy = sink / this.w - c.y[p];
							final double len = Math.hypot(dx, dy);
							if (len > 0)
								{
								// Every sinking boundary cell adds a unit vector, so pull grows
								// with the length of the trench.
								fx[p] += dx / len;
								fy[p] += dy / len;
								}
							}
						}
					}
				}
		for (int p = 0; p < this.plates.length; p++)
			setVelocity(this.plates[p], this.plates[p].vx * .95f + fx[p] * SLAB_PULL,
				this.plates[p].vy * .95f + fy[p] * SLAB_PULL);
		}

	/** Sets the velocity of {@code p}, limited to {@link #MAX_SPEED}. */
	private static void setVelocity(final Plate p, final double vx, final double vy)
		{
		final double s = Math.hypot(vx, vy);
		// Scaling keeps the direction and only limits the speed.
		final double k = s > MAX_SPEED ? MAX_SPEED / s : 1;
		p.vx = (float) (vx * k);
		p.vy = (float) (vy * k);
		}

	// ------------------------------------------------------------------
	// trenches, recycling
	// ------------------------------------------------------------------

	/**
	 * Recycles the smallest plate below its minimum area: its cells are welded onto its main
	 * neighbour, and it is reborn as the part of the largest plate (relative to its share) beyond a
	 * wavy line through that plate's centroid. The two parts are pushed apart.
	 *
	 * @return whether a plate was recycled
	 */
	private boolean recyclePlate(final Centroids c)
		{
		int dead = -1, largest = 0;
		for (int p = 0; p < this.plates.length; p++)
			{
			// With shares the largest plate is the one most over its target area; without shares
			// it is the one with the largest area.
			if (shares == null ? c.area[p] > c.area[largest] : c.area[p]/shares[p] > c.area[largest]/shares[largest])
				largest = p;
			// For example, on 524288 cells 0.25 % is about 1310 cells, lower for plates whose
			// share is below 1 %.
			final double min = shares == null ? MIN_PLATE_FRACTION : Math.min(MIN_PLATE_FRACTION, shares[p]/4);
			if (c.area[p] < this.w * this.h * min && this.stepCount - this.plates[p].born >= SPLIT_GRACE &&
					(dead < 0 || c.area[p] < c.area[dead]))
				dead =  p;
			}
		if (dead < 0)
			return false;
		final Plate d = this.plates[dead], big = this.plates[largest];
		// The small plate's slot is emptied first so it can be reused for the cut.
		weldOn(dead);
		// A random direction and phase for the wavy cut.
		final double theta = this.rnd.nextDouble() * Math.PI * 2, nx = Math.cos(theta), ny = Math.sin(theta);
		final double phase = this.rnd.nextDouble() * Math.PI * 2, scale = this.scaleWidth / 1024.0;
		// The new plate starts with the geometry of the one it is cut from.
		d.ox = big.ox; d.oy = big.oy; d.oxi = big.oxi; d.oyi = big.oyi;
		d.ang = big.ang; d.tn = big.tn; d.sn = big.sn; d.px = big.px; d.py = big.py;
		for (int g = 0; g < this.w * this.h; g++)
			if (this.owner[g] == largest)
				{
				final double dx = dx(c.x[largest], g % this.w), dy = g / this.w - c.y[largest];
				final double along = -dx * ny + dy * nx;
				// A half plane through the centroid; the two sines shift the cut by up to 24 cells
				// at scale width 1024.
				if (dx * nx + dy * ny + 16 * scale * (Math.sin(along / (23 * scale) + phase)
					+ .5 * Math.sin(along / (9 * scale) + 2 * phase)) > 0)
					{
					final int l = local(big, g % this.w, g / this.w), lx = l % this.w, ly = l / this.w;
					d.set(lx, ly, big.get(lx, ly));
					big.set(lx, ly, 0);
					this.owner[g] = dead;
					}
				}

		// Roughen the new boundary over land and move the crust of the cells that changed.
		if (this.rough != null)
			{
			final int split = dead, whole = largest;
			for (final int g : raggedEdges(this.owner, k  -> this.owner[k] == whole || this.owner[k] == split))
				{
				final int l = local(big, g % this.w, g / this.w), lx = l % this.w, ly = l / this.w;
				final Plate to = this.owner[g] == split ? d : big, from = to == d ? big : d;
				to.set(lx, ly, from.get(lx, ly));
				from.set(lx, ly, 0);
				}
			}
		// Both plates get fresh pivots at their new centroids, so each rotates about its own
		// middle.
		final Centroids after = centroids();
		relay(dead, (int) after.x[dead], (int) Math.round(after.y[dead]));
		relay(largest, (int) after.x[largest], (int) Math.round(after.y[largest]));
		setSpin(d, after.area[dead]);
		d.parent = -1;
		// The cut side moves along the normal and the rest against it.
		setVelocity(d, big.vx + nx * RIFT_SPEED, big.vy + ny * RIFT_SPEED);
		setVelocity(big, big.vx - nx * RIFT_SPEED, big.vy - ny * RIFT_SPEED);
		return true;
		}

	/**
	 * The cell that sinks at the boundary between cells {@code a} and {@code b}: old seafloor sinks
	 * under land, and between two old seafloors the one of the higher plate index sinks. -1 if
	 * neither sinks.
	 */
	private int sinker(final int a, final int b)
		{
		final int pa = this.owner[a], pb = this.owner[b];
		if (pa == pb)
			return -1;
		// Only seafloor below OLD_OCEAN sinks, under land or under old seafloor of a lower plate
		// index.
		if (this.height[a] < OLD_OCEAN && (this.height[b] >= SEA_LEVEL || pb > pa))
			return a;
		if (this.height[b] < OLD_OCEAN && (this.height[a] >= SEA_LEVEL || pa > pb))
			return b;
		return -1;
		}

	/**
	 * Composites one row: every cell goes to the plate whose crust wins there, preferring land,
	 * the current owner and larger plates. The crust of the other plates is removed and adds
	 * uplift: colliding land fully, subducted seafloor partly. Cells no plate covers get new ridge
	 * crust from their previous owner.
	 */
	private void compositeRow(final int y, final AtomicIntegerArray collisions, final int[] area)
		{
		final int[] row = new int[this.plates.length], shift = new int[this.plates.length];
		final int[] active = new int[this.plates.length];
		int actives = 0;
		// Each plate's local row and column shift, and the plates that may have crust in this row.
		for (int p = 0; p < this.plates.length; p++)
			{
			final int ly = floorMod(y - this.plates[p].oyi, this.h);
			row[p] = ly;
			// Adding this shift keeps x + shift within [0, 2w), which is the range wrapX handles.
			shift[p] = floorMod(-this.plates[p].oxi, this.w);
			// Rotated plates are tested by global rows near their cells, because one of their
			// local rows spans several global rows.
			if (this.plates[p].ang != 0 ? this.plates[p].nearRow[y] : this.plates[p].rowHasCrust[ly])
				active[actives++] = p;
			}
		final int[] present = new int[this.plates.length], at = new int[this.plates.length];
		for (int x = 0; x < this.w; x++)
			{
			final int g = x + y * this.w;
			int best = -1, count = 0;
			float bestC = 0;
			boolean subducting = false, colliding = false;
			for (int a = 0; a < actives; a++)
				{
				final int p = active[a];
				at[p] = this.plates[p].ang == 0 ? wrapX(x + shift[p]) + row[p] * this.w : local(this.plates[p], x, y);
				final float c = this.plates[p].get(at[p] % this.w, at[p] / this.w);
				if (c > 0)
					present[count++] = p;
				// Land beats seafloor. Among seafloors the later plate in the scan wins. Among
				// land the current owner wins, otherwise the larger plate by the area snapshot
				// taken before this step.
				if (c > 0 && (best < 0 || bestC < SEA_LEVEL
					||c >= SEA_LEVEL &&	(this.owner[g] == p || this.owner[g] != best && area[p] >= area[best])))
					{
					bestC = c; best = p;
					}
				}
			// No plate has crust here, so a gap opened and the previous owner fills it with ridge
			// crust.
			final boolean spreads = best < 0;
			if (spreads)
				{
				best = this.owner[g];
				bestC = RIDGE;
				}
			else
				{
				for (int i = 0; i < count; i++)
					{
					final int p = present[i];
					if (p != best)
						{
						final int lx = at[p] % this.w, ly = at[p] / this.w;
						final float c = this.plates[p].get(lx, ly);
						if (c == 0)
							continue;
						// The losing plate gives up its crust, so every cell's crust lives on one
						// plate only.
						this.plates[p].set(lx, ly, 0);
						if (c >= SEA_LEVEL)
							{
							bestC += c * COLLISION_UPLIFT;
							colliding = true;
							collisions.incrementAndGet(p);
							collisions.incrementAndGet(best);
							}
						else
							{
							subducting = true;
							// Subducted seafloor raises only land above it.
							if (bestC >= SEA_LEVEL)
								bestC += c * SUBDUCTION_UPLIFT;
							}
						}
					}
				}

			// With a memory of 0.97, steady activity levels off at 1 / 0.03 ≈ 33. A fresh trench
			// passes ARC_ACTIVITY 5 after about six steps (1 - 0.97^n ≥ 0.15). Collision levels
			// off at 500 and orogeny at 50.
			this.subduction[g] = this.subduction[g] * SUBDUCTION_MEMORY + (subducting ? 1 : 0);
			this.collision[g]  = this.collision[g] * COLLISION_MEMORY + (colliding ? 1 : 0);
			this.orogeny[g]    = this.orogeny[g] * OROGENY_MEMORY + (colliding ? 1 : 0);
			this.spreading[g]  = this.spreading[g] * SUBDUCTION_MEMORY + (spreads ? 1 : 0);
			this.gap[g] = spreads;

			// Submerged crust cools and sinks towards OCEAN.
			if (bestC < SEA_LEVEL)
				bestC = Math.max(OCEAN, bestC - OCEAN_AGING);
			// Crust is capped at 24 here and later at MAX_CRUST by diffusion.
			bestC = Math.min(bestC, 24f);

			// The local index is computed again because at[best] is stale when a gap is filled:
			// the previous owner may not be among the active plates of this row.
			final int lb = this.plates[best].ang == 0 ? wrapX(x + shift[best]) + row[best] * this.w : local(this.plates[best], x, y);
			this.plates[best].set(lb % this.w, lb / this.w, bestC);
			this.owner[g] = best;
			this.height[g] = bestC;
			}
		}

	/**
	 * Hands every new ridge cell to the neighbouring plate with the oldest crust (land counts as
	 * oldest; ties go to the lower plate index).
	 */
	private void spreadEvenly()
		{
		for (int g = 0; g < this.w * this.h; g++)
			if (this.gap[g])
				{
				final int x = g % this.w, y = g / this.w;
				final int from = this.owner[g];
				int to = from;
				// Any neighbour that isn't a gap beats -1. A cell surrounded by gaps stays with
				// its owner.
				float oldest = -1;
				for (int k = 0; k < 4; k++)
					{
					final int ny = y + (k == 2 ? -1 : k == 3 ? 1 : 0);
					if (ny < 0 || ny >= this.h)
						continue;
					final int n = floorMod(x + (k == 0 ? -1 : k == 1 ? 1 : 0), this.w) + ny * this.w;
					if (this.gap[n])
						continue;
					// Seafloor sinks as it ages, so its age grows as its height falls below RIDGE.
					final float age = this.height[n] >= SEA_LEVEL ? Float.MAX_VALUE : RIDGE - this.height[n];
					if (age > oldest || age == oldest && this.owner[n] < to)
						{
						oldest = age; to = this.owner[n];
						}
					}
				if (to != from)
					{
					setCrust(this.plates[from], x, y, 0);
					setCrust(this.plates[to], x, y, this.height[g]);
					this.owner[g] = to;
					}
				}
		}

	/**
	 * Raises the cells of the arc band behind active trenches by {@link #ARC_GROWTH}, less at the
	 * band's edges and scaled by the island noise, up to {@link #CONTINENT}.
	 */
	private void growArcs()
		{
		final int[] dist = trenchDistance(ARC_MAX);
		for (int g = 0; g < this.w * this.h; g++)
			if (dist[g] >= ARC_MIN && dist[g] <= ARC_MAX && this.height[g] < CONTINENT)
				{
				final Plate p = this.plates[this.owner[g]];
				// The nearest and farthest rows of the band grow at 60 %.
				final float peak = dist[g] > ARC_MIN && dist[g] < ARC_MAX ? 1f : .6f;
				// The noise is read at the plate-local cell, so the island pattern rides with the
				// plate.
				final float isle = this.arcIslands == null ? 1 : this.arcIslands[local(p, g % this.w, g / this.w)];
				this.height[g] = Math.min(CONTINENT, this.height[g] + ARC_GROWTH * (peak * isle));
				setCrust(p, g % this.w, g / this.w, this.height[g]);
				}
		}

	/**
	 * Welds all cells of plate {@code dead} onto the plate it touches most and resets
	 * {@code dead} to an empty plate.
	 */
	private void weldOn(final int dead)
		{
		final Plate d = this.plates[dead];
		final int[] contact = new int[this.plates.length];
		for (int g = 0; g < this.w * this.h; g++)
			if (this.owner[g] == dead)
				{
				final int x = g % this.w, y = g / this.w;
				for (final int nb : new int[] { Math.floorMod(x - 1, this.w) + y * this.w, (x + 1) % this.w + y * this.w,
					y > 0 ? g - this.w : -1, y < this.h - 1 ? g + this.w : -1 })
					if (nb >= 0 && this.owner[nb] != dead)
						contact[this.owner[nb]]++;
				}
		int host = 0;
		for (int p = 1; p < this.plates.length; p++)
			if (contact[p] > contact[host])
				host = p;
		for (int g = 0; g < this.w * this.h; g++)
			if (this.owner[g] == dead)
				{
				// Crust goes into the host at the host's current geometry.
				setCrust(this.plates[host], g % this.w, g / this.w, this.height[g]);
				this.owner[g] = host;
				}
		d.clear();
		d.sn = d.tn = d.spin = d.ang = 0;
		d.parent = -1;
		// born is reset so the reused slot starts without grace until a split or cut sets it.
		d.born = Integer.MIN_VALUE / 2;
		for (final  Plate  q : this.plates)
			if (q.parent == dead)
				q.parent = -1;
		}

	/**
	 * Splits the plate with the most strongly stretched back-arc cells: the strip between its
	 * trench and the stretched zone becomes a new plate (reusing the smallest plate's slot) that
	 * moves away from the rest of the plate.
	 */
	private void splitBackArc()
		{
		final float[] stretch = backArc()[0];
		final int n = this.plates.length;
		int torn = -1;
		final int[] strong = new int[n], area = new int[n];
		for (int g = 0; g < this.w * this.h; g++)
			{
			area[this.owner[g]]++;
			if (stretch[g] >= SPLIT_STRETCH)
				strong[this.owner[g]]++;
			}
		// Tear the plate with the most strongly stretched cells (the first on ties).
		for (int p = 0; p < n; p++)
			if (strong[p] >= SPLIT_CELLS && this.stepCount - this.plates[p].born >= SPLIT_GRACE
				&& (torn < 0 || strong[p] > strong[torn]))
				torn = p;
		if (torn < 0)
			return;
		// The strip: cells near the trench that the blurred stretch reaches.
		final float[] reach = stretch.clone();
		// Three blur passes let the stretch reach towards the trench.
		final float stepsMax = 3;
		for (int pass = 0; pass < stepsMax; pass++)
			Geology.blur(reach, this.w, this.h);
		final int[] dist = trenchDistance(SPLIT_DEPTH);
		final boolean[] strip = new boolean[this.w * this.h];
		int count = 0;
		double sx = 0, sy = 0, rx = 0, ry = 0;
		// Columns are measured from the first cell of the plate, so centroids don't split across
		// the wrap.
		double ax = -1;
		for (int g = 0; g < this.w * this.h; g++)
			if (this.owner[g] == torn)
				{
				if (ax < 0)
					ax = g % this.w;
				final double x = dx(ax, g % this.w), y = g / this.w;
				if (dist[g] <= SPLIT_DEPTH && reach[g] > SPLIT_REACH)
					{
					strip[g] = true;
					count++;
					sx += x; sy += y;
					}
				else
					{
					rx += x; ry += y;
					}
				}
		final int rest = area[torn] - count;
		// Both the strip and the rest need at least SPLIT_CELLS cells.
		if (count < SPLIT_CELLS || rest < SPLIT_CELLS)
			return;

		// The smallest other plate gives up its slot for the strip.
		int dead = -1;
		for (int p = 0; p < n; p++)
			if (p != torn && (dead < 0 || area[p] < area[dead]))
				dead = p;
		weldOn(dead);
		final Plate d = this.plates[dead], big = this.plates[torn];
		d.ox = big.ox;   d.oy = big.oy;   d.oxi = big.oxi;  d.oyi = big.oyi;
		d.ang = big.ang; d.tn = big.tn;    d.sn = big.sn;    d.px = big.px; d.py = big.py;

		for (int g = 0; g < this.w * this.h; g++)
			if (strip[g] && this.owner[g] == torn)
				{
				final int l = local(big, g % this.w, g / this.w), lx = l % this.w, ly = l / this.w;
				d.set(lx, ly, big.get(lx, ly));
				big.set(lx, ly, 0);
				this.owner[g] = dead;
				}
		// Roughen the new boundary over land and move the crust of the cells that changed.
		if (this.rough != null)
			{
			final int split = dead, whole = torn;
			for (final int g : raggedEdges(this.owner, k  -> this.owner[k] == whole || this.owner[k] == split))
				{
				final int l = local(big, g % this.w, g / this.w), lx = l % this.w, ly = l / this.w;
				final Plate to = this.owner[g] == split ? d : big, from = to == d ? big : d;
				to.set(lx, ly, from.get(lx, ly));
				from.set(lx, ly, 0);
				}
			}
		final Centroids after = centroids();
		relay(dead, (int) after.x[dead], (int) Math.round(after.y[dead]));
		relay(torn, (int) after.x[torn], (int) Math.round(after.y[torn]));
		setSpin(d, after.area[dead]);
		// The strip moves from the centroid of the rest towards its own at SPLIT_SPEED.
		final double ux = sx / count - rx / rest, uy = sy / count - ry / rest;
		final double len = Math.max(1e-6, Math.hypot(ux, uy));
		setVelocity(d, big.vx + ux / len * SPLIT_SPEED, big.vy + uy / len * SPLIT_SPEED);
		// born and parent let step() keep pushing the strip for SPLIT_LIFE steps.
		d.born = this.stepCount;
		d.parent = torn;
		d.pullX = (float) (ux / len);
		d.pullY = (float) (uy / len);
		this.lastSplit = this.stepCount;
		}

	/** Wraps a column in {@code [0, 2w)} into {@code [0, w)}. */
	private int wrapX(final int x) { return x >= this.w ? x - this.w : x; }

	/**
	 * Diffuses one row: every cell moves towards its neighbours of the same plate on the same side
	 * of sea level, and land above {@link #THICK} flows out; capped at {@link #MAX_CRUST}.
	 */
	private void diffuseRow(final int y, final float[] next)
		{
		for (int x = 0; x < this.w; x++)
			{
			final int g = x + y * this.w, p = this.owner[g];
			float sum = 0;
			float thick = 0;
			final boolean land = this.height[g] > SEA_LEVEL;
			for (int k = 0; k < 4; k++)
				{
				final int n = k == 0 ? (x == 0 ? this.w - 1 : x - 1) + y * this.w
					: k == 1 ? (x == this.w - 1 ? 0 : x + 1) + y * this.w
					: k == 2 ? (y > 0 ? g - this.w : -1) : (y < this.h - 1 ? g + this.w : -1);
				// Only neighbours of the same plate on the same side of sea level count, so coasts
				// and plate boundaries stay sharp.
				if (n >= 0 && this.owner[n] == p && this.height[n] > SEA_LEVEL == land)
					sum += this.height[n] - this.height[g];
				// Only the part above THICK flows, so moderate land keeps its height.
				if (n >= 0 && this.owner[n] == p && land && this.height[n] > SEA_LEVEL)
					thick += Math.max(0, this.height[n] - THICK) - Math.max(0, this.height[g] - THICK);
				}
			// 4 × DIFFUSION = 0.16 and 4 × THICK_FLOW = 0.8 keep the cell's own weight positive.
			next[g] = Math.min(MAX_CRUST, this.height[g] + DIFFUSION * sum + THICK_FLOW * thick);
			setCrust(this.plates[p], x, y, next[g]);
			}
		}
	}

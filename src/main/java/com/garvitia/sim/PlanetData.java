package com.garvitia.sim;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The compact, self-contained snapshot of a finished planet: what the map layers draw from. It is
 * produced either by {@link #generate} or by {@link #load} of a saved file.
 */
public final class PlanetData {
	/** Erosion passes for a generated planet. */
	public static final int EROSION = 50;

	/** Erosion passes for the Earth preset. */
	static final int EARTH_EROSION = 3;

	/** Tectonics' share of the progress bar; the terrain pass fills the rest. */
	public static final double PLATES_SHARE = 0.6;

	/** Tectonic steps between crust erosion passes. */
	static final int ERODE_EVERY = 10;

	static final float TECTONIC_EROSION = 1f;

	/** Current save format. Older files load what their format carries: volcanoes from 2, rock
		from 3, volcano base relief from 4, ice from 5, amplitude and summer rain from 24, fault
		fields from 32, plates and drift from 64, back-arc fields from 75 and domes from 107.
		Formats 65 to 71 are rejected. */
	private static final int FORMAT = 117;

	public final int w, h;

	/** Altitude above sea level, one float per cell, row-major. */
	public final float[] metres;
	/** Lake-surface altitude, NaN where there is no lake. */
	public final float[] lakeMetres;
	/** Water discharge per cell. */
	public final float[] flow;
	/** Downstream receiver of each cell. */
	public final int[] receiver;

	/** Surface temperature, degrees Celsius, corrected for altitude (see {@link Climate}). */
	public final float[] temperature;
	/** Precipitation per cell (see {@link Climate}). */
	public final float[] precipitation;
	/** Volcano centres. */
	public final List<Volcano> volcanoes = new ArrayList<>();
	/** Domes. */
	public final List<Dome> domes = new ArrayList<>();

	/** Rock province per cell, as a {@link Rock} ordinal. */
	public final byte[] rock;

	/** Ice per cell. */
	public final byte[] ice;

	/** Climate amplitude per cell. */
	public final float[] amplitude;
	/** Summer share of rainfall per cell, 0.5 unless set. */
	public final float[] summerRain;

	/** Fault fields from {@link Planet#faultZones()}: the side of the fault and its slip. */
	public final float[] faultSide, faultSlip;

	/** Which plate covers each cell. Rendered by {@link MapLayers#plates}. */
	public final byte[] plate;
	/** Per-plate velocity. */
	public float[] plateVx = new float[0], plateVy = new float[0];
	/** Snapshots of the plates over the tectonic run. */
	public final List<Drift> drift = new ArrayList<>();

	/** Back-arc field and its distance field ({@link Planet#backArc()}); zero in files older than
		format 75. */
	public final float[] backArc, backArcDist;

	/** The format this data was loaded from, or the current one. */
	public int format = FORMAT;

	private PlanetData(int w, int h) {
		this.w = w;
		this.h = h;
		metres = new float[w * h];
		lakeMetres = new float[w * h];
		flow = new float[w * h];
		receiver = new int[w * h];
		temperature = new float[w * h];
		precipitation = new float[w * h];
		rock = new byte[w * h];
		ice = new byte[w * h];
		amplitude = new float[w * h];
		summerRain = new float[w * h];
		// Files older than format 24 keep this even split.
		Arrays.fill(summerRain, .5f);
		faultSide = new float[w * h];
		faultSlip = new float[w * h];
		plate = new byte[w * h];
		backArc = new float[w * h];
		backArcDist = new float[w * h];
	}

	/**
	 * Packages a finished planet, its climate and its hydrology.
	 */
	public static PlanetData from(Planet planet, Climate climate, Hydrology hy) {
		PlanetData d = new PlanetData(hy.w, hy.h);
		d.volcanoes.addAll(hy.volcanoes);
		d.domes.addAll(hy.domes);
		for (int i = 0; i < d.metres.length; i++) {
			// Cells where hydrology reports no lake get NaN, which every consumer tests with
			// isNaN.
			d.metres[i] = Planet.metres(hy.elevation[i]);
			d.lakeMetres[i] = hy.isLake(i) ? Planet.metres(hy.lakeLevel(i)) : Float.NaN;
		}
		System.arraycopy(hy.flow, 0, d.flow, 0, d.flow.length);
		System.arraycopy(hy.receiver, 0, d.receiver, 0, d.receiver.length);
		System.arraycopy(hy.ice, 0, d.ice, 0, d.ice.length);
		/** Lapse-rate correction from the pre-erosion land altitude to the final one. */
		for (int i = 0; i < d.temperature.length; i++)
			d.temperature[i] = climate.temperature[i]
					+ Climate.LAPSE_RATE * (Math.max(Planet.metres(planet.height[i] - Planet.SEA_LEVEL), 0)
							- Math.max(d.metres[i], 0));
		// Must run before precipitation is copied so the copy includes lake effect.
		climate.lakeEffect(planet, hy::isLake);
		System.arraycopy(climate.precipitation, 0, d.precipitation, 0, d.precipitation.length);
		System.arraycopy(climate.amplitude, 0, d.amplitude, 0, d.amplitude.length);
		System.arraycopy(climate.summerRain, 0, d.summerRain, 0, d.summerRain.length);
		// Must follow the metres, flow, lake and dome fills above, since provinces reads them from
		// d.
		System.arraycopy(Geology.provinces(planet, d.metres, d.flow, d.lakeMetres, d.domes, hy.plateau), 0, d.rock, 0,
				d.rock.length);
		float[][] faults = planet.faultZones();
		System.arraycopy(faults[0], 0, d.faultSide, 0, d.faultSide.length);
		System.arraycopy(faults[1], 0, d.faultSlip, 0, d.faultSlip.length);
		for (int i = 0; i < d.plate.length; i++)
			d.plate[i] = (byte) planet.owner[i];
		float[][] backArc = planet.backArc();
		System.arraycopy(backArc[0], 0, d.backArc, 0, d.backArc.length);
		System.arraycopy(backArc[1], 0, d.backArcDist, 0, d.backArcDist.length);
		d.plateVx = new float[planet.plates.length];
		d.plateVy = new float[planet.plates.length];
		for (int p = 0; p < planet.plates.length; p++) {
			d.plateVx[p] = planet.plates[p].vx;
			d.plateVy[p] = planet.plates[p].vy;
		}
		return d;
	}

	/** Generates a planet for (seed, settings). Progress runs over [0,1]: {@link #tectonics} maps the
		first {@link #PLATES_SHARE}, the terrain pass fills the rest. */
	public static PlanetData generate(long seed, PlanetSettings settings, DoubleConsumer progress) {
		return generate(seed, settings, progress, s -> {});
	}

	/** As {@link #generate(long, PlanetSettings, DoubleConsumer)}, additionally handing the planet
		to {@code step} after every tectonic step. */
	public static PlanetData generate(long seed, PlanetSettings settings, DoubleConsumer progress,
			Consumer<Planet> step) {
		Planet planet = settings.earth() ? Planet.earth(settings.width(), settings.height(), seed)
				: new Planet(settings.width(), settings.height(), settings.plateCount(), settings.oceanFraction(),
						settings.volcanoes(), settings.scaleWidth(), seed);
		List<Drift> drift = new ArrayList<>();
		if (!planet.earth) {
			int steps = settings.steps();
			// A one-element array, because the lambda cannot reassign a local.
			int[] done = { 0 };
			/** Keeps about 30 drift snapshots across the run. */
			drift.add(Drift.of(planet));
			tectonics(planet, steps, f -> {
				progress.accept(PLATES_SHARE * f);
				// With 290 steps a snapshot lands every 10 steps, 30 in all with the initial one.
				// Runs under 29 steps snapshot on every step.
				if (++done[0] * (Drift.FRAMES - 1) / steps >= drift.size()) drift.add(Drift.of(planet));
				step.accept(planet);
			});
		}
		Climate climate = new Climate(planet);
		Hydrology hy = new Hydrology(planet, climate.precipitation, climate.anomaly,
				climate.amplitude, planet.earth ? EARTH_EROSION : EROSION, seed,
				f -> progress.accept(PLATES_SHARE + (1 - PLATES_SHARE) * f));
		// The packaging in from is not reported, so 1 is sent before it.
		progress.accept(1);
		PlanetData d = from(planet, climate, hy);
		d.drift.addAll(drift);
		return d;
	}

	/** Runs {@code steps} tectonic steps, eroding the crust every {@link #ERODE_EVERY} steps.
		Cancellation is cooperative: an interrupted thread throws {@link CancellationException}. */
	public static void tectonics(Planet planet, int steps, DoubleConsumer progress) {
		planet.plan(steps);
		for (int i = 0; i < steps; i++) {
			// Checked before each step, so a cancelled planet stops between whole steps.
			if (Thread.currentThread().isInterrupted()) throw new CancellationException();
			planet.step();
			// Erodes after steps 10, 20, …; a run of 25 steps erodes twice.
			if ((i + 1) % ERODE_EVERY == 0) Hydrology.erodeCrust(planet, 1, 0.01f);
			progress.accept((i + 1) / (double) steps);
		}
	}

	/**
	 * Save and load both iterate this array, so reordering it misreads every existing file.
	 */
	private float[][] floats() {
		return new float[][] { metres, lakeMetres, flow, temperature, precipitation };
	}

	/**
	 * Write order must match load exactly. New fields go after the domes together with a FORMAT
	 * bump, and load reads them only for that format onward.
	 */
	public void save(Path file) throws IOException {
		Files.createDirectories(file.getParent());
		try (DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
			// FORMAT, w and h come first so load can reject a file before allocating.
			out.writeInt(FORMAT);
			out.writeInt(w);
			out.writeInt(h);
			for (float[] a : floats())
				for (float v : a)
					out.writeFloat(v);
			for (int v : receiver)
				out.writeInt(v);
			out.writeInt(volcanoes.size());
			for (Volcano v : volcanoes) {
				out.writeFloat(v.u());
				out.writeFloat(v.v());
				out.writeBoolean(v.hotspot());
				out.writeInt(v.age());
				out.writeFloat(v.size());
				out.writeFloat(v.baseMetres());
			}
			// Raw bytes, one per cell with no length prefix; load reads w*h of each.
			out.write(rock);
			out.write(ice);
			for (float v : amplitude)
				out.writeFloat(v);
			for (float v : summerRain)
				out.writeFloat(v);
			for (float v : faultSide)
				out.writeFloat(v);
			for (float v : faultSlip)
				out.writeFloat(v);
			out.write(plate);
			out.writeInt(plateVx.length);
			for (int p = 0; p < plateVx.length; p++) {
				out.writeFloat(plateVx[p]);
				out.writeFloat(plateVy[p]);
			}
			out.writeInt(drift.size());
			for (Drift f : drift) {
				// Each drift frame carries its own size, checked on load.
				out.writeInt(f.w());
				out.writeInt(f.h());
				out.write(f.ground());
				out.write(f.plate());
			}
			for (float v : backArc)
				out.writeFloat(v);
			for (float v : backArcDist)
				out.writeFloat(v);
			out.writeInt(domes.size());
			for (Dome m : domes) {
				out.writeFloat(m.u());
				out.writeFloat(m.v());
				out.writeFloat(m.a());
				out.writeFloat(m.b());
				out.writeFloat(m.angle());
				out.writeFloat(m.metres());
			}
		}
	}

	public static PlanetData load(Path file) throws IOException {
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
			int v = in.readInt();
			// Newer formats are rejected because their extra fields cannot be parsed.
			if (v < 1 || v > FORMAT) throw new IOException("Unsupported planet file format " + v + ": " + file);
			if (v >= 65 && v <= 71) throw new IOException("Planet file format " + v
					+ " came from a reverted test build; make a new world: " + file);
			int w = in.readInt(), h = in.readInt();
			// Checked before any array of w*h is allocated.
			checkSize(w, h, file);
			PlanetData d = new PlanetData(w, h);
			d.format = v;
			for (float[] a : d.floats())
				for (int i = 0; i < a.length; i++)
					a[i] = in.readFloat();
			for (int i = 0; i < d.receiver.length; i++)
				d.receiver[i] = in.readInt();
			if (v >= 2)
				for (int n = in.readInt(); n > 0; n--) {
					float u = in.readFloat(), vv = in.readFloat();
					boolean hot = in.readBoolean();
					// Java evaluates arguments left to right, so reads follow the save order: age,
					// size, then base relief. Base relief is NaN before format 4.
					d.volcanoes.add(new Volcano(u, vv, hot, in.readInt(), in.readFloat(),
							v >= 4 ? in.readFloat() : Float.NaN, Volcano.spread(hot, v >= 9)));
				}
			/** Fields a format does not carry keep their defaults. */
			if (v >= 3) in.readFully(d.rock);
			if (v >= 5) in.readFully(d.ice);
			if (v >= 24) {
				for (int i = 0; i < d.amplitude.length; i++)
					d.amplitude[i] = in.readFloat();
				for (int i = 0; i < d.summerRain.length; i++)
					d.summerRain[i] = in.readFloat();
			}
			if (v >= 32) {
				for (int i = 0; i < d.faultSide.length; i++)
					d.faultSide[i] = in.readFloat();
				for (int i = 0; i < d.faultSlip.length; i++)
					d.faultSlip[i] = in.readFloat();
			}
			if (v >= 64) {
				in.readFully(d.plate);
				int plates = in.readInt();
				if (plates < 0) throw new IOException("Bad plate count " + plates + ": " + file);
				// Every cell's plate must index the velocity arrays, which plateCentres and the
				// renderers rely on.
				for (byte p : d.plate)
					if ((p & 0xFF) >= plates)
						throw new IOException("Plate " + (p & 0xFF) + " out of range: " + file);
				d.plateVx = new float[plates];
				d.plateVy = new float[d.plateVx.length];
				for (int p = 0; p < d.plateVx.length; p++) {
					d.plateVx[p] = in.readFloat();
					d.plateVy[p] = in.readFloat();
				}
				for (int n = in.readInt(); n > 0; n--) {
					int fw = in.readInt(), fh = in.readInt();
					checkSize(fw, fh, file);
					byte[] ground = new byte[fw * fh], plate = new byte[fw * fh];
					// A truncated file ends in EOFException from readFully or readFloat.
					in.readFully(ground);
					in.readFully(plate);
					d.drift.add(new Drift(fw, fh, ground, plate));
				}
			}
			if (v >= 75) {
				for (int i = 0; i < d.backArc.length; i++)
					d.backArc[i] = in.readFloat();
				for (int i = 0; i < d.backArcDist.length; i++)
					d.backArcDist[i] = in.readFloat();
			}
			if (v >= 107)
				for (int n = in.readInt(); n > 0; n--)
					d.domes.add(new Dome(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()));
			return d;
		}
	}

	/** Rejects a grid size that is not positive or whose cell count does not fit in an array. */
	private static void checkSize(int w, int h, Path file) throws IOException {
		// Multiplied as long so that, for example, 65536x65536 is rejected instead of overflowing
		// to 0.
		if (w <= 0 || h <= 0 || (long) w * h > Integer.MAX_VALUE)
			throw new IOException("Bad planet grid size " + w + "x" + h + ": " + file);
	}
}

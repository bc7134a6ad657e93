package com.garvitia.mod.client;

import com.garvitia.mod.GarviTia;
import com.garvitia.mod.TectonicChunkGenerator;
import com.garvitia.sim.Drift;
import com.garvitia.sim.PlanetData;
import com.garvitia.sim.PlanetSettings;
import com.garvitia.sim.Relief;
import com.garvitia.sim.Terrain;

import java.util.Arrays;
import java.util.OptionalLong;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.DoubleConsumer;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;

/**
 * The "Tectonic planet" screen. Opens as the editor of the planet world preset and shows a preview of
 * the planet about to be made, as a flat map or a turnable 3D view. The tectonic model runs in the
 * background.
 *
 * <p>The simulation reruns after a short pause rather than on every change.
 */
@EventBusSubscriber(modid = "garvitia", value = Dist.CLIENT)
public final class PlanetScreen extends Screen {

    /** The registered planet preset; its settings row opens this screen. */
    static final ResourceKey<WorldPreset> PRESET =
            ResourceKey.create(Registries.WORLD_PRESET,
                    ResourceLocation.fromNamespaceAndPath("garvitia", "planet"));

    @SubscribeEvent
    static void registerEditor(RegisterPresetEditorsEvent event) {
        event.register(PRESET, (parent, context) -> {
            ChunkGenerator generator = context.selectedDimensions().overworld();
            // Falls back to the default settings when the selected overworld is not the tectonic
            // generator.
            return new PlanetScreen(parent, generator instanceof TectonicChunkGenerator g
                    ? g.planet() : PlanetSettings.DEFAULT);
        });
    }

    /** Ticks to wait after a change before the simulation reruns. */
    private static final int RESTART_DELAY = 10;

    private final CreateWorldScreen parent;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Tectonic planet preview");
        t.setDaemon(true);
        return t;
    });

    /** What gets built, and from which seed; the seed is kept across tunings. */
    private PlanetSettings settings;
    private long seed;

    private Future<?> job;
    private int restartIn = -1;

    /**
     * Plate drift snapshots from the running simulation, as {@code driftW x driftH} heatmap colours.
     * The render thread shows the newest one it has not yet drawn, which is how drift plays out
     * live while the rest of the page stays available; null before the first arrives.
     */
    private volatile int[] drift;

    /** The newest drift frame the screen has shown; when it stops being {@link #drift} the texture is
        re-uploaded here. Tracked separately so nothing uploads a frame twice. */
    private volatile int[] drawn;

    private int driftW;
    private int driftH;

    private volatile Result finished;
    private Result shown;
    private ResourceLocation textureId;

    /** Flat map, or the orthographic 3D view. */
    private boolean threeD;

    /** The 3D camera: the map point at the view centre, in cells, and yaw/pitch, in radians. */
    private double cu;
    private double cv;
    private double yaw;
    private double pitch = Math.toRadians(50);

    /** Half the visible map width in cells: the zoom. The map starts fully zoomed out. */
    private double radius;

    /** True while a drag that started on the 3D map is turning or panning it. */
    private boolean turning;

    private boolean redraw;
    private ResourceLocation reliefId;

    private PlanetScreen(CreateWorldScreen parent, PlanetSettings settings) {
        super(Component.literal("Tectonic Planet"));
        this.parent = parent;
        this.settings = settings;
    }

    @Override
    protected void init() {
        // One seed for the life of the screen, so retuning the planet changes the planet rather than
        // the planet's address. The world seed if one was typed now, otherwise a fresh one.
        if (job == null) {
            OptionalLong typed = WorldOptions.parseSeed(parent.getUiState().getSeed());
            this.seed = typed.isPresent() ? typed.getAsLong() : WorldOptions.randomSeed();
            // Show it on the world screen too, so a typed seed is not mistaken for a random one: if
            // this one is not wanted, write it over.
            parent.getUiState().setSeed(Long.toString(seed));
            simulate();
        }

        int cx = this.width / 2;
        // Below the map: 24 px top margin, map height (half its width), then an 8 px gap.
        int y = 24 + mapWidth() / 2 + 8;

        // The settings say what they do when the cursor rests on them.
        // The growth model's inputs.
        addRenderableWidget(tip(new Slider(cx - 155, y, "Plates", 6, 60, settings.plates(), false, true,
                v -> settings = settings.withPlates((int) v)),
                "How many tectonic plates. More plates: more, smaller continents, and more mountain ranges where they push together."));
        addRenderableWidget(tip(new Slider(cx + 5, y, "Ocean", 0.50, 0.85, settings.oceanFraction(), true, true,
                v -> settings = settings.withOceanFraction((float) v)),
                "How much of the planet is sea."));
        y += 24;

        // What it does to the ground.
        addRenderableWidget(tip(CycleButton.builder((Integer w) -> Component.literal(
                        w < 1024 ? "Small" : w == 1024 ? "Medium" : w == 2048 ? "Large (slow)" : "Huge (2-3 min)"))
                .withValues(Arrays.stream(PlanetSettings.WIDTHS).boxed().toList())
                .withInitialValue(settings.width())
                .create(cx - 155, y, 150, 20, Component.literal("Size"), (button, w) -> {
                    settings = settings.withWidth(w);
                    restartIn = RESTART_DELAY;
                }),
                "How big the planet is. The world wraps round east-west and ends at the poles: about 16,000 blocks round on Small, 33,000 on Medium, 65,000 on Large and 131,000 on Huge (times World scale). Large takes ~1 min to make and needs about 6 GB of RAM given to the game, Huge 4-8 min and 8 GB or more (the launcher gives 2 GB by default)."));
        addRenderableWidget(tip(new Slider(cx + 5, y, "Mountains", 0.5, 2.0, settings.mountainScale(), true, false,
                v -> settings = settings.withMountainScale((float) v)),
                "How tall the land is: at 1.0 a block is 15 m high. Higher makes taller, steeper mountains and deeper valleys."));
        y += 24;
        addRenderableWidget(tip(CycleButton.builder((Integer z) -> Component.literal("x" + z
                        + (z == 1 ? " (compact)" : "")))
                .withValues(Arrays.stream(PlanetSettings.ZOOMS).boxed().toList())
                .withInitialValue(settings.zoom())
                .create(cx - 155, y, 150, 20, Component.literal("World scale"), (button, z) ->
                        settings = settings.withZoom(z)),
                "Zooms the same planet in: at x2 or x4 everything is 2 or 4 times as wide in blocks, so continents are bigger and slopes gentler."));
        addRenderableWidget(tip(new Slider(cx + 5, y, "Volcanoes", 0.0, 2.0, settings.volcanoes(), true, true,
                v -> settings = settings.withVolcanoes((float) v)),
                "How many volcanoes: 0 none, 1 about as many as Earth, 2 twice as many."));
        y += 24;

        // Detail.
        addRenderableWidget(tip(new Slider(cx - 155, y, "Steps", 100, 1200, settings.steps(), false, true,
                v -> settings = settings.withSteps((int) v)),
                "How long the plates drift before the world is made. Few steps: a young planet with many small continents. Many: an old one with fewer, bigger continents and more worn mountains. More steps take longer to make."));
        addRenderableWidget(tip(new Slider(cx + 5, y, "Rivers", 0.5, 4.0, settings.riverWidth(), true, false,
                v -> settings = settings.withRiverWidth((float) v)),
                "How wide rivers are."));
        y += 24;

        // Where you start: only means something on Earth, so it is enabled only there.
        CycleButton<Integer> start = CycleButton.builder((Integer k) ->
                        Component.literal(PlanetSettings.START_NAMES[k]))
                .withValues(IntStream.range(0, PlanetSettings.START_NAMES.length).boxed().toList())
                .withInitialValue(settings.start())
                .create(cx + 5, y, 150, 20, Component.literal("Start in"), (button, k) -> {
                    settings = settings.withStart(k);
                    restartIn = RESTART_DELAY;
                });
        // Follows the Earth toggle, both here and whenever it is switched.
        start.active = settings.earth();
        tip(start, "On the Earth planet: the region you spawn in.");
        addRenderableWidget(start);
        addRenderableWidget(tip(CycleButton.onOffBuilder(settings.earth())
                        .create(cx - 155, y, 150, 20, Component.literal("Earth"), (button, on) -> {
                            settings = settings.withEarth(on);
                            start.active = on;
                            restartIn = RESTART_DELAY;
                        }),
                "Real Earth: its continents, mountains, lakes and plates instead of a made-up planet. Plates, Ocean, Volcanoes and Steps then do nothing."));
        y += 24;

        // Cliffs and continent size.
        addRenderableWidget(tip(new Slider(cx - 155, y, "Cliff height", 8, 48, settings.cliffHeight(), false, false,
                        v -> settings = settings.withCliffHeight((int) v)),
                "Blocks between the steps of tablelands and mesas: the layered rock of high, dry plateaus steps down in cliffs this tall."));
        addRenderableWidget(tip(CycleButton.builder((Boolean on) -> Component.literal(on ? "Medium-sized" : "Grow with size"))
                .withValues(false, true)
                .withInitialValue(settings.mediumContinents())
                .create(cx + 5, y, 150, 20, Component.literal("Continents"), (button, on) -> {
                    settings = settings.withMediumContinents(on);
                    restartIn = RESTART_DELAY;
                }),
                "On Large and Huge. Medium-sized: continents, plates and climate belts stay the size they are on Medium, and there are more of them. Grow with size: the same few continents, grown bigger."));
        y += 24;

        // Presentation and actions.

        addRenderableWidget(Button.builder(Component.literal("New planet"), b -> {
            seed = WorldOptions.randomSeed();
            parent.getUiState().setSeed(Long.toString(seed));
            simulate();
        }).bounds(cx - 155, y, 75, 20).build());
        addRenderableWidget(CycleButton.builder((Boolean on) -> Component.literal(on ? "3D" : "Flat"))
                .withValues(false, true)
                .withInitialValue(threeD)
                .create(cx - 77, y, 75, 20, Component.literal("Map"), (button, on) -> {
                    threeD = on;
                    redraw = true;
                }));
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> apply())
                .bounds(cx + 1, y, 75, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 79, y, 75, 20).build());
    }

    /** What a control does, shown when the cursor rests on it. */
    private static <T extends AbstractWidget> T tip(T widget, String text) {
        widget.setTooltip(Tooltip.create(Component.literal(text)));
        return widget;
    }

    private int mapWidth() {
        int availW = this.width - 40;
        // 2:1 to match the world, and short enough to leave room under it for the controls.
        int availH = (this.height - 24 - 8 - 168 - 8) * 2;
        // Never narrower than 100, even if the controls then run off the screen.
        return Math.max(100, Math.min(availW, availH));
    }

    /**
     * The worker has one thread, so a new job starts only after the cancelled one returns. A
     * result that an old run still writes to finished is filtered out by stale().
     */
    private void simulate() {
        if (job != null) job.cancel(true);
        restartIn = -1;
        progress = 0.0;
        // Cleared so the drift-frame skip check in the new run accepts its first frame.
        drift = null;

        final long s = seed;
        final PlanetSettings ps = settings;
        job = worker.submit(() -> {
            // Generates the planet, reporting progress and drift frames as it goes.
            PlanetData d = PlanetData.generate(s, ps, p -> progress = p, frame -> {
                // Skip this frame while the previous one has not been drawn yet.
                if (drift != null && drift != drawn) return;
                // The sizes are written before the volatile write to drift. A thread that reads
                // the new drift therefore also sees its matching size; writing drift first could
                // pair a frame with the previous size.
                driftW = frame.w / 2;
                driftH = frame.h / 2;
                drift = Drift.of(frame).colors();
            });
            Terrain terrain = new Terrain(d, s, ps.mountainScale(), ps.zoom(), ps.riverWidth(), ps.cliffHeight(),
                    ps.startPlace());
            int[] rgb = terrain.mapColors(false);

            // The spot the player will appear on, drawn as a cross so placement is visible at a glance.
            int sx = terrain.spawnCell % d.w;
            int sy = terrain.spawnCell / d.w;
            int land = 0;
            float peak = 0;
            // A cell at or above 0 m counts as land. rgb has one entry per cell.
            for (int g = 0; g < rgb.length; g++) {
                if (d.metres[g] >= 0) land++;
                peak = Math.max(peak, d.metres[g]);
            }
            for (int k = -3; k <= 3; k++) {
                // The east-west arm wraps with floorMod because the world wraps that way. The
                // north-south arm is clamped at the poles, so near a pole its ends overlap. Each
                // arm is 7 cells long.
                rgb[Math.floorMod(sx + k, d.w) + sy * d.w] = 0xFF0000;
                rgb[sx + Math.clamp(sy + k, 0, d.h - 1) * d.w] = 0xFF0000;
            }

            // Written last and volatile, so tick() sees either no result or a complete one.
            finished = new Result(s, ps, d, rgb, Relief.heights(d, ps.mountainScale(), terrain.blocksPerCell),
                    (float) land / rgb.length, peak);
        });
    }

    /**
     * A result stays current across setting changes that sameSimulation treats as equal, so those
     * changes need no rerun.
     */
    private boolean stale(Result r) {
        return r == null || r.seed != seed || !r.settings.sameSimulation(settings);
    }

    @Override
    public void tick() {
        // -1 means no rerun is pending. Each change sets 10 again, so steady dragging postpones
        // the rerun until the control has been still for 10 ticks (half a second at 20 ticks per
        // second).
        if (restartIn > 0 && --restartIn == 0) simulate();

        Result r = finished;
        // Each result is shown once. The return keeps a drift frame from being uploaded over the
        // finished map in the same tick.
        if (r != shown && !stale(r)) {
            show(r);
            return;
        }
        // The settings are back to the shown planet's while a drift frame holds the texture.
        if (!stale(shown) && drawn != null) show(shown);
        // Read once so the check and the upload use the same frame.
        int[] drift = this.drift;
        if (stale(shown) && drift != null && drift != drawn) {
            // Marking the frame drawn is what lets the worker post the next one.
            drawn = drift;
            textureId = MapScreen.upload("garvitia_planet_preview", drawn, driftW, driftH, textureId);
        }
    }

    private void show(Result r) {
        textureId = MapScreen.upload("garvitia_planet_preview", r.rgb, r.data.w, r.data.h, textureId);
        // The camera resets only on the first result or when the width changes, so the view is
        // kept across reruns at the same size.
        if (shown == null || shown.data.w != r.data.w) {
            radius = r.data.w / 2.0;
            cu = r.data.w / 2.0;
            cv = r.data.h / 2.0;
        }
        shown = r;
        redraw = true;
        drawn = null; // a finished planet replaces any preview of the one it supersedes
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, this.width / 2, 8, 0xFFFFFF);

        int mapW = mapWidth();
        int mapH = mapW / 2;
        int x = (this.width - mapW) / 2;
        int y = 24;

        // drawn is non-null only once a drift frame has gone into textureId. show() replaces that
        // texture and clears drawn.
        if (stale(shown) && drawn != null) {
            // The simulation is running and a drift frame has arrived: show the drift, so the wait is
            // spent watching the plates move rather than at a "busy" label. The map is enlarged to fill
            // its panel.
            g.blit(textureId, x, y, mapW, mapH, 0, 0, driftW, driftH, driftW, driftH);
        } else if (shown != null && threeD) {
            // The relief is rendered in physical pixels so it stays sharp at any GUI scale, and ph
            // is half of pw to keep 2:1.
            int pw = (int) (mapW * minecraft.getWindow().getGuiScale());
            int ph = pw / 2;
            // Re-rendered only after a camera move, a new result or a mode switch, not every
            // frame.
            if (redraw || reliefId == null) {
                int[] argb = Relief.render(shown.rgb, shown.heights, shown.data.w, shown.data.h,
                        cu, cv, yaw, pitch, radius, pw, ph);
                reliefId = MapScreen.upload("garvitia_planet_relief", argb, pw, ph, reliefId);
                redraw = false;
            }
            g.blit(reliefId, x, y, mapW, mapH, 0, 0, pw, ph, pw, ph);
        } else if (shown != null) {
            g.blit(textureId, x, y, mapW, mapH, 0, 0, shown.data.w, shown.data.h, shown.data.w, shown.data.h);
        } else {
            g.fill(x, y, x + mapW, y + mapH, 0xFF101820);
        }

        String status;
        if (stale(shown) && job.state() == Future.State.FAILED) {
            // The run threw, out of memory on a large size say: say so rather than wait for it.
            status = "The planet could not be made: " + job.exceptionNow();
        } else if (stale(shown)) {
            // The first 60% of progress is reported as plate drift, the rest as the later stages.
            status = String.format(progress < 0.6 ? "Plates drifting... %d%%" : "Rivers, climate and biomes... %d%%",
                    (int) (progress * 100));
        } else if (threeD) {
            status = "Drag: turn  |  right-drag: move  |  scroll: zoom  |  heights as the game builds them";
        } else {
            // Metres are shown as kilometres, next to the block height Terrain gives for the
            // current mountain scale.
            status = String.format("Seed %d  |  %d%% land  |  highest peak %.1f km, y %d  |  + spawn",
                    seed, Math.round(shown.landFraction * 100), shown.peakMetres / 1000,
                    Terrain.peakY(shown.peakMetres, settings.mountainScale()));
        }
        g.drawCenteredString(font, status, this.width / 2, y + mapH - 12, 0xFFFFFF);
    }

    private volatile double progress;

    // -- The 3D map: orbit and zoom ----------------

    /** True when a point is over the map, for the drag to turn it rather than press a control. */
    private boolean onMap(double mx, double my) {
        int w = mapWidth();
        int x = (this.width - w) / 2;
        // The map's height is half its width. The map only takes the mouse in 3D mode with a
        // result shown.
        return threeD && shown != null && mx >= x && mx < x + w && my >= 24 && my < 24 + w / 2;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        turning = onMap(mouseX, mouseY);
        // A click on the map is consumed, so the widgets under it are not pressed.
        return turning || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!turning) return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        if (button == 0) {
            // Turn: drag the planet round to look at it.
            yaw += dragX * 0.01;
            // Pitch stays between 0.2 and π/2 radians, so sin(pitch) is at least about 0.2 and the
            // pan at the y step never divides by zero.
            pitch = Math.clamp(pitch - dragY * 0.01, 0.2, Math.PI / 2);
        } else {
            // Pan: move the view across the surface. Dragging turns the globe under the cursor: the
            // screen x moves the centre east-west, the screen y north-south at whatever latitude is
            // at the middle of the view, which is what keeps a place under the cursor.
            double scale = mapWidth() / (2 * radius);
            double sx = -dragX / scale;
            // Dividing by sin(pitch) undoes the foreshortening of the tilted view: the lower the
            // pitch, the more cells a vertical drag covers.
            double sy = dragY / (scale * Math.sin(pitch));
            // cu is left unbounded while cv is held within the rows: the map wraps east-west but
            // ends at the poles.
            cu += sx * Math.cos(yaw) + sy * Math.sin(yaw);
            cv = Math.clamp(cv + sx * Math.sin(yaw) - sy * Math.cos(yaw), 0, shown.data.h);
        }
        redraw = true;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!onMap(mouseX, mouseY)) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // Each notch zooms by 0.7. The radius stays between 24 cells and half the map width (fully
        // zoomed out). Example: 512, then 358.4, then about 250.9.
        radius = Math.clamp(radius * (scrollY > 0 ? 0.7 : 1 / 0.7), 24, shown.data.w / 2.0);
        redraw = true;
        return true;
    }

    private void apply() {
        final PlanetSettings chosen = settings;
        // Only a tectonic overworld gets the chosen settings. Any other generator is left as it
        // is.
        parent.getUiState().updateDimensions((access, dims) -> {
            ChunkGenerator g = dims.overworld();
            return g instanceof TectonicChunkGenerator t
                    ? dims.replaceOverworldGenerator(access, t.withPlanet(chosen))
                    : dims;
        });

        // Hand the preview's planet to the world being made, so opening it does not regenerate what is
        // on screen. Offered only when the preview still matches the chosen settings.
        if (!stale(shown)) {
            GarviTia.offerPreview(seed, chosen, shown.data);
        }
        onClose();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // shutdownNow interrupts a running job. The thread is a daemon too, so it never keeps the
        // game from exiting.
        worker.shutdownNow();
        if (textureId != null) minecraft.getTextureManager().release(textureId);
        if (reliefId != null) minecraft.getTextureManager().release(reliefId);
    }

    private record Result(long seed, PlanetSettings settings, PlanetData data, int[] rgb, float[] heights,
                          float landFraction, float peakMetres) {
    }

    private final class Slider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final boolean percent;
        private final boolean resimulate;
        private final DoubleConsumer apply;

        Slider(int x, int y, String label, double min, double max, double initial, boolean percent,
               boolean resimulate, DoubleConsumer apply) {
            // The slider holds a 0-1 position. Example: Ocean at 0.70 on 0.50-0.85 starts at about
            // 0.571.
            super(x, y, 150, 20, Component.empty(), (initial - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.percent = percent;
            this.resimulate = resimulate;
            this.apply = apply;
            updateMessage();
        }

        private double current() {
            double v = min + value * (max - min);
            // Example: Ocean at a raw 0.6537 becomes 0.65 and shows as 65%.
            return percent ? Math.round(v * 100) / 100.0 : Math.round(v); // whole steps where steps make sense
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label + ": " +
                    (percent ? Math.round(current() * 100) + "%" : String.valueOf((int) current()))));
        }

        @Override
        protected void applyValue() {
            apply.accept(current());
            // Sliders with resimulate false only update settings and start no rerun.
            if (resimulate) restartIn = RESTART_DELAY;
        }
    }
}

package com.garvitia.mod.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.garvitia.mod.MapTeleport;
import com.garvitia.mod.GarviTia;
import com.garvitia.sim.Deposits;
import com.garvitia.sim.Drift;
import com.garvitia.sim.MapLayers;
import com.garvitia.sim.PlanetData;
import com.garvitia.sim.Terrain;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// The planet map on a key (M by default): the planet drawn in one of
/// several layers, with your own position marked. The layer textures are
/// painted only when the world changes, and the view is a window onto them.
@EventBusSubscriber(modid = "garvitia", value = Dist.CLIENT)
public final class MapScreen extends Screen {

    /// The map key, M by default, filed with the game's miscellaneous keys.
    static final KeyMapping KEY = new KeyMapping(
        "key.garvitia.map", InputConstants.Type.KEYSYM, InputConstants.KEY_M, "key.categories.misc"
    );

    // The zoom levels: from the whole planet (1) to a loupe (16).
    private static final int MAX_ZOOM = 16;

    /// The layers of the map, cycled with G.
    private static final String[] LAYERS = {
        "biome", "geology", "plates", "rain", "temperature", "ore deposits", "height"
    };

    /// How long the drift replay takes, toggled with R.
    private static final double REPLAY_SECONDS = 8.0;

    /// How long a plate's motion arrow is drawn per unit of plate speed, in pixels.
    private static final int ARROW_PIXELS = 40;

    /// The uploaded layer textures, one per layer, and the terrain they were painted from.
    private static Terrain texturesFor;
    /**
     * Static, so painted layers survive closing and reopening the map.
     */
    private static final ResourceLocation[] textures = new ResourceLocation[LAYERS.length];
    private static int layer;

    /// Plate centres, cleared whenever the textures are.
    private static float[][] centres;

    /// The view: zoom 1 is the whole planet, each step doubles it; the centre
    /// is in map cells, NaN to follow the player.
    private int zoom = 1;
    /**
     * centreV is read only once centreU is a number.
     */
    private double centreU = Double.NaN, centreV;

    /// The cartographer's mark: shift-click sets it, the readout then says how
    /// far off it lies. [View] - the last frame's geometry, for clicking what
    /// was drawn.
    private int[] mark;
    private View view;

    /// The replay in progress: when it started (-1 when off), its frame
    /// colours, computed on first showing, the uploaded texture and the step
    /// last drawn.
    private long replayStart = -1;
    private int[][] replayColors;
    private ResourceLocation replayTexture;
    private int replayShown = -1;

    /// The map as it was drawn: everything a click needs to turn a pixel back
    /// into a place in the world.
    private record View(
        int x0,
        int y0,
        int mapW,
        int mapH,
        int left,
        int top,
        float scale,
        int w,
        double playerU,
        double playerV,
        int blocksPerCell,
        double centreU,
        double centreV
    ) {
        /**
         * The screen position of a world block under this view: wrapped into the visible window and
         * scaled to screen pixels.
         */
        double[] screenOf(int[] b, LocalPlayer player) {
            double u = playerU + (b[0] - player.getX()) / blocksPerCell,
                v = playerV + (b[1] - player.getZ()) / blocksPerCell;
            // Java's % keeps the dividend's sign, so w is added back before the second % to land
            // in [0, w). Only u wraps; v never does.
            return new double[]{
                x0 + (((u - left) % w + w) % w) * scale, y0 + (v - top) * scale
            };
        }

        /// The distance between two world blocks, the way the world wraps:
        /// east-west counts through the seam.
        long distance(int[] a, int[] b) {
            double span = (double) w * blocksPerCell,
                dx = (b[0] - a[0]) % span;
            // Shifts dx into [-span/2, span/2) so the shorter way round the seam counts. With span
            // 1000, dx 900 becomes (2400 % 1000) - 500 = -100, 100 blocks the other way.
            dx = ((dx + span * 1.5) % span) - span / 2.0;
            return Math.round(Math.hypot(dx, b[1] - a[1]));
        }

        /**
         * True when a screen point lies on the rendered map image.
         */
        boolean onMap(double mx, double my) {
            return mx >= x0 && my >= y0 && mx < x0 + mapW && my < y0 + mapH;
        }

        /// The world block under a screen point; null off the map.
        int[] blockAt(double mx, double my, LocalPlayer player) {
            if (!onMap(mx, my)) {
                return null;
            }
            double u = left + (mx - x0) / scale,
                v = top + (my - y0) / scale,
                du = (((u - playerU) % w) + w * 1.5) % w - w / 2.0;
            return new int[]{
                (int) Math.floor(player.getX() + du * blocksPerCell),
                (int) Math.floor(player.getZ() + (v - playerV) * blocksPerCell)
            };
        }
    }

    @SubscribeEvent static void registerKey(RegisterKeyMappingsEvent event) { event.register(KEY); }

    /// The key opens the map when no other screen is open.
    @SubscribeEvent static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Drains every queued press. The map opens only when no screen is up and a player exists.
        while (KEY.consumeClick()) {
            if (mc.screen == null && mc.player != null) {
                mc.setScreen(new MapScreen());
            }
        }
    }

    /// Uploads RGB colours as a texture under the given name, releasing the
    /// previous texture if there is one.
    static ResourceLocation upload(String name, int[] rgb, int w, int h, ResourceLocation previous) {
        var image = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = rgb[x + y * w];
                // NativeImage stores pixels as ABGR, so red and blue trade places and alpha is
                // forced opaque: 0x123456 becomes 0xFF563412.
                image.setPixelRGBA(x, y, 0xFF000000 | (c & 0xFF) << 16 | (c & 0xFF00) | (c >> 16) & 0xFF);
            }
        }
        var mc = Minecraft.getInstance();
        if (previous != null) {
            mc.getTextureManager().release(previous);
        }
        return mc.getTextureManager().register(name, new DynamicTexture(image));
    }

    private MapScreen() { super(Component.translatable("key.garvitia.map")); }

    /// The map does not pause the game.
    @Override public boolean isPauseScreen() { return false; }

    /// G turns the layer, C finds you again and clears the mark, R toggles the
    /// drift replay, the map key or Escape closes.
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Checked first, so the map key closes the map even if it is rebound to G, C or R.
        if (KEY.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        if (keyCode == InputConstants.KEY_G) {
            layer = next(layer, GarviTia.terrainOrNull());
            return true;
        }
        if (keyCode == InputConstants.KEY_C) {
            centreU = Double.NaN;
            mark = null;
            return true;
        }
        if (keyCode == InputConstants.KEY_R) {
            replayStart = replayStart >= 0 ? -1 : System.nanoTime();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /// Shift-click on the map sets the mark, right-click on the map teleports
    /// there; other clicks go to the screen.
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int[] spot = button == 0 && hasShiftDown() && view != null && minecraft.player != null ?
            view.blockAt(mouseX, mouseY, minecraft.player) : null;
        if (spot != null) {
            mark = spot;
            return true;
        }
        int[] target = button == 1 && view != null && minecraft.player != null ?
            view.blockAt(mouseX, mouseY, minecraft.player) : null;
        if (target == null) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // The teleport is only requested here. The map closes at once so the player sees the
        // arrival.
        PacketDistributor.sendToServer(new MapTeleport(target[0], target[1]));
        onClose();
        return true;
    }

    /// Dragging pans - but not at the whole planet: with nothing off-screen
    /// there is nowhere to look.
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The drag is in screen pixels; dividing by scale gives cells. Subtracting it moves the
        // map with the pointer.
        if (button == 0 && view != null && zoom != 1) {
            centreU -= dragX / view.scale;
            centreV -= dragY / view.scale;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /// The scroll wheel zooms, keeping the point under the pointer still.
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int was = zoom;
        // Halving zoom 1 gives 0, and the clamp lifts it back to 1.
        zoom = Math.clamp(scrollY > 0 ? zoom * 2L : zoom / 2, 1, MAX_ZOOM);
        if (view != null && view.onMap(mouseX, mouseY)) {
            double u = view.left + (mouseX - view.x0) / view.scale,
                v = view.top + (mouseY - view.y0) / view.scale;
            // Scales the pointer-to-centre distance by was/zoom, keeping the cell under the
            // pointer in place. Pointer at u 40, centre 50, zoom 1 to 2: the new centre is 45.
            centreU = u + (view.centreU - u) * was / zoom;
            centreV = v + (view.centreV - v) * was / zoom;
        }
        return true;
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        Terrain t = GarviTia.terrainOrNull();
        var player = minecraft.player;
        if (player == null || t == null || !minecraft.hasSingleplayerServer()) {
            g.drawCenteredString(
                font, "The planet map works in single-player Tectonic Planet worlds.", width / 2, height / 2, 0xFFFFFF
            );
            return;
        }
        PlanetData d = t.data;
        int w = d.w, h = d.h;
        // Terrain is compared by identity: a new world object drops every cached layer texture and
        // the plate centres. The cache is static, so it outlives the screen.
        if (texturesFor != t) {
            for (int i = 0; i < textures.length; i++) {
                if (textures[i] != null) {
                    minecraft.getTextureManager().release(textures[i]);
                }

                textures[i] = null;
            }

            texturesFor = t;
            centres = null;
        }

        // Each layer is painted once, on first showing after a world change.
        if (textures[layer] == null) {
            int[] rgb = switch (layer) {
                case 2 -> MapLayers.plates(d);
                case 3 -> MapLayers.rain(d);
                case 4 -> MapLayers.temperature(d);
                // Deposits: the plain surface colours when the world has none.
                case 5 -> t.depositCells() == null ? t.mapColors(false) : t.depositColors();
                case 6 -> MapLayers.height(d);
                default -> t.mapColors(layer == 1);  // Biomes and geology come from the world itself.
            };

            textures[layer] = upload("garvitia_planet_map_" + layer, rgb, w, h, null);
        }

        var texture = textures[layer];

        // The replay takes over the canvas while it runs.
        if (replayStart >= 0 && replay(g, d)) {
            return;
        }

        // The map is twice as wide as tall, the largest that fits the window.
        int mapW = Math.min(width - 20, (height - 56) * 2), mapH = mapW / 2;
        int x0 = (width - mapW) / 2, y0 = 22;
        double[] p = t.mapPosition(player.getX(), player.getZ());

        // The view: a window onto the texture - cells in, pixels out,
        // wrapping in longitude.
        int viewW = w / zoom, viewH = h / zoom;
        if (Double.isNaN(centreU)) {
            centreU = p[0];
            centreV = p[1];
        }

        // Wraps the whole part of centreU into [0, w) and keeps the fraction, so slow drags are
        // not lost. With w 100, -2.3 becomes 97.7.
        centreU = Math.floorMod(Math.round(centreU), w) + centreU - Math.round(centreU);
        // Keeps the window between the poles. At zoom 1 viewH is h, so centreV is always h/2.
        centreV = Math.clamp(centreV, viewH / 2.0, h - viewH / 2.0);
        // At zoom 1 the whole texture shows from its origin, whatever the centre.
        int left = zoom == 1 ? 0 : Math.floorMod((int) Math.round(centreU - viewW / 2.0), w),
            top = zoom == 1 ? 0 : (int) Math.round(centreV - viewH / 2.0);
        float scale = (float) mapW / viewW;
        view = new View(x0, y0, mapW, mapH, left, top, scale, w, p[0], p[1], t.blocksPerCell, left + viewW / 2.0, top + viewH / 2.0);

        // firstW is the columns before the seam. The second blit fills mapW - firstPx, so the two
        // pieces meet with no gap from rounding.
        int firstW = Math.min(viewW, w - left),
            firstPx = Math.round(firstW * scale);
        g.blit(texture, x0, y0, firstPx, mapH, left, top, firstW, viewH, w, h);
        if (firstW < viewW) {  // The part of the view wrapped past the seam.
            g.blit(texture, x0 + firstPx, y0, mapW - firstPx, mapH, 0.0f, top, viewW - firstW, viewH, w, h);
        }

        // The marker: wrapped into the window, bearing-pointed, outlined so
        // it is never lost on the colours it stands on.
        double du = (((p[0] - left) % w) + w) % w;
        int px = x0 + (int) (du * scale),
            py = y0 + (int) ((p[1] - top) * scale);
        if (du < viewW && p[1] >= top && p[1] < top + viewH) {
            // The facing vector from yaw: yaw 0 points to +z. The dotted pointer runs 4 to 9
            // pixels out from the marker.
            double yaw = Math.toRadians(player.getYRot()), dx = -Math.sin(yaw), dz = Math.cos(yaw);
            for (int i = 4; i <= 9; i++) {
                int tx = px + (int) Math.round(dx * i), ty = py + (int) Math.round(dz * i);
                g.fill(tx - 1, ty - 1, tx + 1, ty + 1, 0xFFFFFFFF);
            }

            // A 7x7 white square under a 5x5 red one leaves a one-pixel outline.
            g.fill(px - 3, py - 3, px + 4, py + 4, 0xFFFFFFFF);
            g.fill(px - 2, py - 2, px + 3, py + 3, 0xFFE02020);
        }

        // The plates' motion: a dark arrow from each plate's centre, its
        // length proportional to the plate's speed, with a light head.
        if (layer == 2) {
            float[][] centres = MapLayers.plateCentres(d);

            for (int i = 0; i < centres.length; i++) {
                // Plates whose centre is NaN get no arrow.
                if (!Float.isNaN(centres[i][0])
                    && centres[i][1] >= top && centres[i][1] < top + viewH) {
                    double cu = ((centres[i][0] - left) % w + w) % w;
                    if (cu < viewW) {
                        int ax = x0 + (int) (cu * scale),
                            ay = y0 + (int) ((centres[i][1] - top) * scale);
                        int len = Math.round(ARROW_PIXELS * (float) Math.hypot(d.plateVx[i], d.plateVy[i]));
                        // n is floored so a still plate does not divide by zero. Its len is 0, so
                        // only the centre and head dots are drawn.
                        double ux = d.plateVx[i], uy = d.plateVy[i],
                            n = Math.max(1e-9, Math.hypot(ux, uy));
                        for (int k = 0; k <= len; k++) {
                            int tx = ax + (int) Math.round(ux / n * k),
                                ty = ay + (int) Math.round(uy / n * k);
                            g.fill(tx - 1, ty - 1, tx + 1, ty + 1, 0xFF101010);
                        }

                        g.fill(ax - 2, ay - 2, ax + 2, ay + 2, 0xFF101010);
                        int hx = ax + (int) Math.round(ux / n * len),
                            hy = ay + (int) Math.round(uy / n * len);
                        g.fill(hx - 3, hy - 3, hx + 3, hy + 3, 0xFFFFE040);
                    }
                }
            }
        }

        double lat = t.latitude(player.getZ()), lon = t.longitude(player.getX());
        g.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        // The readout for the player's own cell in the current layer.
        int bx = (int) Math.floor(player.getX()),
            bz = (int) Math.floor(player.getZ()),
            cell = Math.floorMod((int) p[0], w) + Math.clamp((int) p[1], 0, h - 1) * w;
        String here = switch (layer) {
            case 1 -> t.column(bx, bz).rock().toString();
            case 2 -> "plate " + (d.plate[cell] & 0xFF);
            case 3 -> Math.round(d.precipitation[cell]) + " mm/yr";
            case 4 -> String.format("%.1f \u00b0C", d.temperature[cell]);
            case 5 -> t.depositCells() != null && t.depositCells()[cell] >= 0
                ? Deposits.Kind.values()[t.depositCells()[cell]].name().toLowerCase(Locale.ROOT)
                : "no deposit";
            case 6 -> {
                int y = t.column(bx, bz).ground();
                yield String.format("y %d (%,.0f m)", y, t.toMetres(y));
            }
            default -> t.biomeAt(bx, bz).toString();
        };
        g.drawCenteredString(
            font, String.format(
                "%.2f\u00b0%s %.2f\u00b0%s  |  %s  |  zoom x%d (scroll, drag, C: you)  |  G: %s map  |  R: replay drift  |  M to close",
                Math.abs(lat), lat >= 0 ? "N" : "S", Math.abs(lon), lon >= 0 ? "E" : "W", here, zoom, LAYERS[next(layer, t)]
            ),
            width / 2, y0 + mapH + 6, 0xFFFFFF
        );

        // The cartographer's ruler: a dotted line from the mark to the pointer.
        int[] hover = view.blockAt(mouseX, mouseY, player);
        if (mark != null) {
            double[] m = view.screenOf(mark, player);
            // A dot every 4 pixels. Off the map, steps is 0 and only the mark's own dot is tried.
            // Math.max keeps the division away from zero.
            int steps = hover == null ? 0 : (int) (Math.hypot(mouseX - m[0], mouseY - m[1]) / 4);
            for (int i = 0; i <= steps; i++) {
                int lx = (int) (m[0] + (mouseX - m[0]) * i / Math.max(1, steps)),
                    ly = (int) (m[1] + (mouseY - m[1]) * i / Math.max(1, steps));
                // Dots are clipped to the map image.
                if (view.onMap(lx, ly)) {
                    g.fill(lx - 1, ly - 1, lx + 1, ly + 1, 0xFFFFFFFF);
                }
            }

            // The mark is drawn only while it lies within the map's screen rectangle.
            if (view.onMap(m[0], m[1])) {
                g.fill((int) m[0] - 3, (int) m[1] - 3, (int) m[0] + 3, (int) m[1] + 3, 0xFFFFE040);
            }
        }

        if (hover != null) {
            int hy = t.column(hover[0], hover[1]).ground();
            g.drawCenteredString(
                font, String.format(
                    "x %d, z %d, y %d (%,.0f m)%s  |  right-click to teleport, shift-click to measure",
                    hover[0], hover[1], hy, t.toMetres(hy), mark == null ? "" : String.format("  |  %,d blocks from the mark", view.distance(mark, hover))
                ),
                width / 2, y0 + mapH + 18, 0xAAAAAA
            );
        }
    }

    /// The next layer - layers without a world behind them are skipped, a
    /// proudly-shown empty map being no map at all.
    private static int next(int l, Terrain t) {
        // Skips plates when the format is under 64 and deposits when the world has none. Other
        // layers are never skipped, so the loop ends. With no terrain nothing is skipped.
        do {
            l = (l + 1) % LAYERS.length;
        } while (((l == 2 && t != null && t.data.format < 64) || (l == 5 && t != null && !t.deposits)));
        return l;
    }

    /// Plays the plates' drift from the recorded frames. Returns whether it
    /// drew, false once the replay is over; worlds without drift say so
    /// briefly.
    private boolean replay(GuiGraphics g, PlanetData d) {
        int mapW = Math.min(width - 20, (height - 56) * 2), mapH = mapW / 2,
            x0 = (width - mapW) / 2, y0 = 22;
        if (d.drift.isEmpty()) {
            // The no-drift message stays for two seconds, then the replay ends by itself.
            if ((System.nanoTime() - replayStart) / 1e9 > 2) {
                replayStart = -1;
                return false;
            }

            g.drawCenteredString(
                font, "This world has no drift recorded (made before it was saved, or Earth).", width / 2, y0 + mapH / 2, 0xFFFFFF
            );
            return true;
        }

        double at = (System.nanoTime() - replayStart) / 1e9 / REPLAY_SECONDS;
        // 0.15 of the 8-second run holds the last frame for about 1.2 seconds.
        if (at > 1.15) {  // Past the end by a beat: lingering on the last frame.
            replayStart = -1;
            return false;
        }

        if (replayColors == null) {
            // Built once, from the recorded frames.
            replayColors = d.drift.stream().map(Drift::colors).toArray(int[][]::new);
        }

        Drift first = d.drift.getFirst();
        // Crossfaded frames, quantised to eighths of a frame: the texture is
        // re-uploaded only when that changes.
        double f = Math.min(1.0, at) * (replayColors.length - 1);
        int k = Math.min((int) f, replayColors.length - 2);
        // Eight steps per frame: with 10 frames that is 9 × 8 = 72 uploads over the run, not one
        // per render.
        int step = (int) Math.round(f * 8.0);
        if (step != replayShown) {
            float b = (float) (f - k);
            int[] from = replayColors[k], to = replayColors[k + 1], rgb = new int[from.length];
            for (int i = 0; i < from.length; i++) {
                int r = Math.round(((from[i] >> 16) & 0xFF) * (1 - b) + ((to[i] >> 16) & 0xFF) * b),
                    gr = Math.round(((from[i] >> 8) & 0xFF) * (1 - b) + ((to[i] >> 8) & 0xFF) * b),
                    bl = Math.round((from[i] & 0xFF) * (1 - b) + (to[i] & 0xFF) * b);
                rgb[i] = r << 16 | gr << 8 | bl;
            }

            // Passing the old texture releases it, so re-uploads do not pile up.
            replayTexture = upload("garvitia_planet_replay", rgb, first.w(), first.h(), replayTexture);
            replayShown = step;
        }

        // The replay always shows the whole planet stretched to the map area, ignoring zoom and
        // pan.
        g.blit(replayTexture, x0, y0, mapW, mapH, 0.0f, 0.0f, first.w(), first.h(), first.w(), first.h());

        g.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        g.drawCenteredString(
            font, String.format("The plates drifting: %d%% of the run  |  R to stop", Math.round(Math.min(1, at) * 100)),
            width / 2, y0 + mapH + 6, 0xFFFFFF
        );
        return true;
    }

    @Override public void removed() {
        // Frees the replay texture when the map closes.
        if (replayTexture != null) {
            minecraft.getTextureManager().release(replayTexture);
        }
    }
}

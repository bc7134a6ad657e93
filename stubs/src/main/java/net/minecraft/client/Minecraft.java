// Stand-in for Minecraft's client: the window, the open screen, the player, the textures, and in
// single player the server running in the same process. The host drives it: ticks, input and frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.awt.image.BufferedImage;

public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public LocalPlayer player;
    public final Font font = new Font();
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private MinecraftServer singleplayerServer;
    private boolean shiftDown;

    public Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /**
     * A null screen just leaves none open here; Minecraft's setScreen opens the title screen when
     * no level is loaded, and the death screen for a dead player.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Joins a world that this client's own server runs, as the given player. */
    public void joinSingleplayer(MinecraftServer server, LocalPlayer player) {
        this.singleplayerServer = server;
        this.player = player;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isShiftDown() {
        return shiftDown;
    }

    public void setShiftDown(boolean down) {
        shiftDown = down;
    }

    /** One client tick: the player's position from the server, the tick events and the screen's tick. */
    public void tick() {
        if (player != null) player.sync();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame of the window, with the pointer at a GUI position: its picture and the texts drawn. */
    public Frame render(int mouseX, int mouseY) {
        BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        GuiGraphics g = new GuiGraphics(this, image);
        if (screen != null) screen.render(g, mouseX, mouseY, 0);
        return new Frame(image, g.texts());
    }

    public record Frame(BufferedImage image, java.util.List<String> texts) {}
}

// Stand-in for Minecraft's GuiGraphics. A renderer is not rebuilt: this paints fills, blits of the
// uploaded textures and text into an image of the window, at the GUI scale.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final Graphics2D g;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, BufferedImage target) {
        this.minecraft = minecraft;
        this.g = target.createGraphics();
        double scale = minecraft.getWindow().getGuiScale();
        g.scale(scale, scale);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    private static Color colour(int argb) {
        // Text colours come without alpha; those count as opaque.
        return new Color((argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(colour(argb));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws the part u, v, uWidth, vHeight of a texture of size textureWidth by textureHeight into x, y, width, height. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        DynamicTexture t = minecraft.getTextureManager().getTexture(texture);
        // An unknown texture throws here; Minecraft's texture manager would load it from resources
        // or draw the missing texture.
        if (t == null) throw new IllegalStateException("No texture " + texture);
        BufferedImage image = t.image();
        double sx = (double) image.getWidth() / textureWidth, sy = (double) image.getHeight() / textureHeight;
        g.drawImage(image, x, y, x + width, y + height, (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + uWidth) * sx), (int) Math.round((v + vHeight) * sy), null);
    }

    /** The texts drawn, in order: what a reader of the screen would see. */
    public List<String> texts() {
        return texts;
    }

    /**
     * No drop shadow is drawn here, unlike Minecraft's drawString, which shadows text by default.
     */
    public int drawString(Font font, String text, int x, int y, int colour) {
        texts.add(text);
        g.setFont(font.face);
        g.setColor(colour(colour));
        g.drawString(text, x, y + font.lineHeight - 2);
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int centreX, int y, int colour) {
        drawString(font, text, centreX - font.width(text) / 2, y, colour);
    }

    public void drawCenteredString(Font font, Component text, int centreX, int y, int colour) {
        drawCenteredString(font, text.getString(), centreX, y, colour);
    }
}

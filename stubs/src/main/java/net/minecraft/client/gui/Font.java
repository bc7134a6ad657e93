// Stand-in for Minecraft's Font: text measured and drawn with a plain sans-serif face.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    public final int lineHeight = 9;
    final java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    /**
     * Widths here are AWT's, not Minecraft's glyph widths.
     */
    public synchronized int width(String text) {
        return measure.getFontMetrics(face).stringWidth(text);
    }
}

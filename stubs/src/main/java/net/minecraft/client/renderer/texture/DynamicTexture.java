// Stand-in for Minecraft's DynamicTexture: a texture made from an image in memory, uploaded when it
// is made.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

public class DynamicTexture {
    private final BufferedImage uploaded;

    public DynamicTexture(NativeImage pixels) {
        // This stub keeps a Java image in memory, whereas Minecraft's texture is uploaded to the
        // graphics card.
        uploaded = new BufferedImage(pixels.getWidth(), pixels.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < pixels.getHeight(); y++) {
            for (int x = 0; x < pixels.getWidth(); x++) {
                int abgr = pixels.getPixelRGBA(x, y);
                uploaded.setRGB(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
            }
        }
    }

    /** The texture as it was uploaded, in ARGB. */
    public BufferedImage image() {
        return uploaded;
    }
}

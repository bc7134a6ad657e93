// Stand-in for Blaze3D's NativeImage: an image's pixels, each packed as ABGR.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * useCalloc is ignored: pixels live in a Java int array, not Blaze3D's native memory.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[x + y * width] = abgr;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[x + y * width];
    }
}

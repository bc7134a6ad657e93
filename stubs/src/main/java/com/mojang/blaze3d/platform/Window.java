// Stand-in for Blaze3D's Window: the game window's size in pixels and its GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final double guiScale;

    /**
     * Fixed once built, unlike Blaze3D's Window, which updates on resize.
     */
    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}

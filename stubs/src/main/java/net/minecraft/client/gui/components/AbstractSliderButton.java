// Stand-in for Minecraft's AbstractSliderButton: a slider holding a value from 0 to 1, set by
// clicking or dragging along it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * Only the mouse moves this slider; Minecraft's slider also steps with the arrow keys.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        double was = value;
        value = Math.clamp((mouseX - (x + 4)) / (width - 8), 0.0, 1.0);
        if (was != value) applyValue();
        updateMessage();
    }

    @Override
    protected void renderDecoration(GuiGraphics g) {
        int handle = x + (int) (value * (width - 8));
        g.fill(handle, y, handle + 8, y + height, 0xFF9A9A9A);
    }
}

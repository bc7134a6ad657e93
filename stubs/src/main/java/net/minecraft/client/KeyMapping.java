// Stand-in for Minecraft's KeyMapping: a named key binding; presses queue up until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
    }

    /** Puts a mapping among the game's controls, where key presses reach it. */
    public static void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    public static List<KeyMapping> all() {
        return ALL;
    }

    /** A key pressed while no screen is open: every control on that key gets a click. */
    public static void click(int keyCode) {
        for (KeyMapping k : ALL) if (k.key == keyCode) k.clickCount++;
    }

    /** True once for each queued press. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /**
     * The scancode and the key type are ignored here; Minecraft's KeyMapping matches on the
     * scancode when the binding is of scancode type.
     */
    public boolean matches(int keysym, int scancode) {
        return keysym == key;
    }
}

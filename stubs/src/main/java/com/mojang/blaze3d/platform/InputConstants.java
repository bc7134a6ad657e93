// Stand-in for Blaze3D's InputConstants: the keyboard's key codes (GLFW's) and kinds of input.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_C = 67;
    public static final int KEY_G = 71;
    public static final int KEY_M = 77;
    public static final int KEY_R = 82;
    public static final int KEY_ESCAPE = 256;

    private InputConstants() {}

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}

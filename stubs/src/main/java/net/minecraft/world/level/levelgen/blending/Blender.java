// Stand-in for Minecraft's Blender, which blends new chunks into chunks of older game versions;
// the stand-in world has none.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {}

    public static Blender empty() {
        return EMPTY;
    }
}

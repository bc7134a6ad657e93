// Stand-in for Minecraft's Fluids: no fluid, water and lava.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

import java.util.Set;

/**
 * Lacks Minecraft's flowing water and lava.
 */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of());
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.WATER));
    public static final Fluid LAVA = new Fluid(Set.of(FluidTags.LAVA));

    private Fluids() {}
}

// Stand-in for Minecraft's Fluid, with the tags it is in.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

import java.util.Set;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState state = new FluidState(this);

    public Fluid(Set<TagKey<Fluid>> tags) {
        this.tags = tags;
    }

    public FluidState defaultFluidState() {
        return state;
    }

    /**
     * Tags here are fixed, not from loaded tag data.
     */
    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}

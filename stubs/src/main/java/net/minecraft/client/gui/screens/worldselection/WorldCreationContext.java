// Stand-in for Minecraft's WorldCreationContext: the registries and dimensions of a world being made.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

import java.util.function.BiFunction;

/**
 * Keeps two parts; the game's record also holds world options.
 */
public record WorldCreationContext(RegistryAccess.Frozen worldgenRegistries, WorldDimensions selectedDimensions) {
    public WorldCreationContext withDimensions(DimensionsUpdater updater) {
        return new WorldCreationContext(worldgenRegistries, updater.apply(worldgenRegistries, selectedDimensions));
    }

    @FunctionalInterface
    public interface DimensionsUpdater extends BiFunction<RegistryAccess.Frozen, WorldDimensions, WorldDimensions> {
    }
}

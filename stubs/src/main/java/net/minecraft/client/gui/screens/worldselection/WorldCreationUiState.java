// Stand-in for Minecraft's WorldCreationUiState: what the world-creation screen has chosen so far.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class WorldCreationUiState {
    private final ResourceKey<WorldPreset> worldType;
    private WorldCreationContext settings;
    private String seed;

    public WorldCreationUiState(ResourceKey<WorldPreset> worldType, WorldCreationContext settings, String seed) {
        this.worldType = worldType;
        this.settings = settings;
        this.seed = seed;
    }

    public ResourceKey<WorldPreset> getWorldType() {
        return worldType;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        // No listeners hear of the change in this stub, whereas Minecraft's state tells its
        // listeners so that the screen refreshes.
        settings = settings.withDimensions(updater);
    }
}

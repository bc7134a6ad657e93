// Stand-in for Minecraft's PresetEditor: the screen that the Customize button opens for a world type.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The editor map starts empty and can be changed in this stub, whereas Minecraft's map is fixed
 * and holds the flat and single-biome editors under optional keys.
 */
@FunctionalInterface
public interface PresetEditor {
    /** The editors, by the world type they edit. */
    Map<ResourceKey<WorldPreset>, PresetEditor> EDITORS = new ConcurrentHashMap<>();

    Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext context);
}

// Stand-in for NeoForge's RegisterPresetEditorsEvent: posted on the mod bus so that mods give their
// world types an editor.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterPresetEditorsEvent extends Event implements IModBusEvent {
    public void register(ResourceKey<WorldPreset> preset, PresetEditor editor) {
        PresetEditor.EDITORS.put(preset, editor);
    }
}

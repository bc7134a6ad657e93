// Stand-in for Minecraft's CreateWorldScreen: the chosen world type and seed, Customize (the world
// type's editor), Create and Cancel.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;
    private final Consumer<CreateWorldScreen> create;

    /** {@code create} is what the Create button does with the finished choices. */
    public CreateWorldScreen(WorldCreationUiState uiState, Consumer<CreateWorldScreen> create) {
        super(Component.literal("Create New World"));
        this.uiState = uiState;
        this.create = create;
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        Button customize = addRenderableWidget(Button.builder(Component.literal("Customize"), b -> openPresetEditor())
                .bounds(width / 2 + 5, 60, 150, 20).build());
        customize.active = PresetEditor.EDITORS.containsKey(uiState.getWorldType());
        addRenderableWidget(Button.builder(Component.literal("Create New World"), b -> create.accept(this))
                .bounds(width / 2 - 155, height - 28, 150, 20).build());
        // Cancel leaves no screen open in this stub, whereas Minecraft's create-world screen goes
        // back to the screen that opened it.
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    public void openPresetEditor() {
        PresetEditor editor = PresetEditor.EDITORS.get(uiState.getWorldType());
        if (editor != null) minecraft.setScreen(editor.createEditScreen(this, uiState.getSettings()));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF);
        var type = uiState.getWorldType().location();
        g.drawString(font, "World Type: " + Component.translatable("generator." + type.getNamespace() + "." + type.getPath()).getString(),
                width / 2 - 155, 66, 0xFFFFFF);
        g.drawString(font, "Seed: " + uiState.getSeed(), width / 2 - 155, 90, 0xFFFFFF);
    }
}

/*
 * Registers /tectonic, which prints the simulation's survey lines for the caller's block column,
 * or a failure message when no terrain is loaded.
 */
package com.garvitia.mod;

import com.garvitia.sim.Survey;
import com.garvitia.sim.Terrain;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /tectonic} prints the simulation's survey of the caller's position.
 */
final class TectonicCommand {

    private TectonicCommand() {}

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("tectonic")
                .executes(ctx -> {
                    Terrain t = GarviTia.terrainOrNull();
                    if (t == null) {
                        ctx.getSource().sendFailure(Component.literal("This isn't a Tectonic Planet world."));
                        // Zero tells the dispatcher the command failed; the success path returns
                        // 1.
                        return 0;
                    }
                    Vec3 at = ctx.getSource().getPosition();
                    // Flooring maps negative positions to the block that contains them, so x=-0.5
                    // gives -1, where a cast alone gives 0.
                    for (String line : Survey.at(t, (int) Math.floor(at.x), (int) Math.floor(at.z))) {
                        // Passing false keeps each line from being broadcast to operators.
                        ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                    }
                    return 1;
                }));
    }
}

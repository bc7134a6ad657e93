// Stand-in for Minecraft's Block: its id, whether it is air, solid or a fluid, and its states.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds every state up front as the cross product of the properties' values, keyed by immutable
 * value maps, so state() and defaultBlockState() hand out shared instances. A block with no
 * properties has a single state with an empty map. The default is the first combination, with
 * every property at its first value.
 */
public class Block {
    private final Properties properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>(List.of(Map.of()));
        for (Property<?> p : stateProperties) {
            List<Map<Property<?>, Comparable<?>>> more = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combinations) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new HashMap<>(c);
                    m.put(p, v);
                    more.add(Map.copyOf(m));
                }
            }
            combinations = more;
        }
        for (Map<Property<?>, Comparable<?>> c : combinations) states.put(c, new BlockState(this, c));
        // The first value of every property: false for booleans.
        this.defaultState = states.get(combinations.getFirst());
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The one state with these values. */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.get(Map.copyOf(values));
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean blocksMotion() {
        return properties.solid;
    }

    public Fluid fluid() {
        return properties.fluid;
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    public static final class Properties {
        private boolean air;
        private boolean solid = true;
        private Fluid fluid = Fluids.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            air = true;
            solid = false;
            return this;
        }

        public Properties noCollission() {
            solid = false;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            solid = false;
            return this;
        }
    }
}

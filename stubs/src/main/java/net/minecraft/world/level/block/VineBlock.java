// Stand-in for Minecraft's VineBlock: a vine with the faces it hangs on.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The five boolean faces give 2^5 = 32 states, and the default state has every face false.
 */
public class VineBlock extends Block {
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");

    public VineBlock(Properties properties) {
        super(properties, UP, NORTH, EAST, SOUTH, WEST);
    }
}

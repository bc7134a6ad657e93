// Stand-in for Minecraft's SnowyDirtBlock: ground that shows whether snow lies on it.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SnowyDirtBlock extends Block {
    public static final BooleanProperty SNOWY = BooleanProperty.create("snowy");

    public SnowyDirtBlock(Properties properties) {
        super(properties, SNOWY);
    }
}

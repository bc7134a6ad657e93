// Stand-in for Minecraft's Blocks: the vanilla blocks the mod builds with, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    /**
     * Water and lava have no level property here, one state each; the game's LiquidBlock states
     * hold a level from 0 to 15.
     */
    public static final Block WATER = register("water", new Block(Block.Properties.of().liquid(Fluids.WATER)));
    public static final Block LAVA = register("lava", new Block(Block.Properties.of().liquid(Fluids.LAVA)));
    public static final Block GRASS_BLOCK = register("grass_block", new SnowyDirtBlock(Block.Properties.of()));
    public static final Block PODZOL = register("podzol", new SnowyDirtBlock(Block.Properties.of()));
    public static final Block VINE = register("vine", new VineBlock(Block.Properties.of().noCollission()));
    /** A snow layer: it lies only on top of a block that stops movement, and not on ice. */
    public static final Block SNOW = register("snow", new Block(Block.Properties.of().noCollission()) {
        @Override
        public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            // Support here is blocksMotion alone, and this snow has no layers property; the game's
            // snow layer uses block tags that refuse ice, packed ice and barriers and accept a few
            // blocks such as soul sand, and otherwise needs a full top face below or a stack of
            // eight layers.
            BlockState below = level.getBlockState(pos.below());
            return below.blocksMotion() && !below.is(ICE) && !below.is(PACKED_ICE);
        }
    });
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    /**
     * Deepslate has one state here; in the game it is a pillar block with an x, y or z axis, y by
     * default.
     */
    public static final Block DEEPSLATE = register("deepslate", new Block(Block.Properties.of()));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of()));
    public static final Block ICE = register("ice", new Block(Block.Properties.of()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Block.Properties.of()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Block.Properties.of()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Block.Properties.of()));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Block.Properties.of()));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Block.Properties.of()));
    public static final Block ANDESITE = register("andesite", new Block(Block.Properties.of()));
    public static final Block TUFF = register("tuff", new Block(Block.Properties.of()));
    public static final Block GRANITE = register("granite", new Block(Block.Properties.of()));
    public static final Block DIORITE = register("diorite", new Block(Block.Properties.of()));
    public static final Block CALCITE = register("calcite", new Block(Block.Properties.of()));
    /**
     * Basalt likewise lacks the game's axis property.
     */
    public static final Block BASALT = register("basalt", new Block(Block.Properties.of()));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(Block.Properties.of()));
    public static final Block BLACKSTONE = register("blackstone", new Block(Block.Properties.of()));
    public static final Block SANDSTONE = register("sandstone", new Block(Block.Properties.of()));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(Block.Properties.of()));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(Block.Properties.of()));
    public static final Block TERRACOTTA = register("terracotta", new Block(Block.Properties.of()));
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta", new Block(Block.Properties.of()));
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", new Block(Block.Properties.of()));
    public static final Block RED_TERRACOTTA = register("red_terracotta", new Block(Block.Properties.of()));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", new Block(Block.Properties.of()));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", new Block(Block.Properties.of()));
    public static final Block LIGHT_GRAY_TERRACOTTA = register("light_gray_terracotta", new Block(Block.Properties.of()));
    public static final Block CYAN_TERRACOTTA = register("cyan_terracotta", new Block(Block.Properties.of()));
    public static final Block LIGHT_BLUE_TERRACOTTA = register("light_blue_terracotta", new Block(Block.Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of()));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Block.Properties.of()));
    public static final Block MUD = register("mud", new Block(Block.Properties.of()));
    public static final Block CLAY = register("clay", new Block(Block.Properties.of()));
    public static final Block SAND = register("sand", new Block(Block.Properties.of()));
    public static final Block RED_SAND = register("red_sand", new Block(Block.Properties.of()));
    public static final Block GRAVEL = register("gravel", new Block(Block.Properties.of()));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Block.Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Block.Properties.of()));
    public static final Block COPPER_ORE = register("copper_ore", new Block(Block.Properties.of()));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block(Block.Properties.of()));
    public static final Block GOLD_ORE = register("gold_ore", new Block(Block.Properties.of()));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(Block.Properties.of()));
    public static final Block IRON_ORE = register("iron_ore", new Block(Block.Properties.of()));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Block.Properties.of()));
    public static final Block COAL_ORE = register("coal_ore", new Block(Block.Properties.of()));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(Block.Properties.of()));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Block.Properties.of()));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(Block.Properties.of()));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(Block.Properties.of()));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(Block.Properties.of()));
    /**
     * The game's redstone ores also have a lit property, false by default.
     */
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(Block.Properties.of()));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(Block.Properties.of()));

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}

// Stand-in for Minecraft's StructureManager: the structures around generated chunks. The stand-in
// world places no structures.
package net.minecraft.world.level;

public class StructureManager {
}

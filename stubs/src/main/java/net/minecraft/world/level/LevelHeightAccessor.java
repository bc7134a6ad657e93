// Stand-in for Minecraft's LevelHeightAccessor: the height range of a level and its 16-block sections.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    default int getSectionsCount() {
        return (getMaxBuildHeight() - 1 >> 4) + 1 - getMinSection();
    }

    default int getSectionIndex(int y) {
        return (y >> 4) - getMinSection();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSection();
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }
}

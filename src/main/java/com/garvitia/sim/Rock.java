package com.garvitia.sim;

/// The kind of crust under a spot, each with the colour it is painted in on a geology map.
public enum Rock {
    /// Land that could not be classified.
    MIXED(0x888888),
    /// Oceanic crust.
    OCEANIC(0x34404F),
    /// Stable continental interior.
    CRATON(0xD29B98),
    /// Mountain belts where plates collide.
    OROGEN(0x7D5FA8),
    /// Volcanic arcs.
    ARC(0xC0623A),
    /// Sedimentary basins.
    BASIN(0xE0C97A);

    public final int color;
    Rock(int color) { this.color = color; }

    /**
     * values() copies its array on each call, so one copy is cached.
     */
    private static final Rock[] VALUES = values();
    /**
     * Bytes are ordinals, so reordering the constants changes what each byte decodes to.
     */
    public static Rock of(byte ordinal) { return VALUES[ordinal]; }
}

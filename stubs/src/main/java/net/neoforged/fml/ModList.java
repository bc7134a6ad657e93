// Stand-in for FML's ModList: the ids of the mods the loader has loaded.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static volatile ModList current = new ModList(Set.of());

    private final Set<String> ids;

    private ModList(Set<String> ids) {
        this.ids = ids;
    }

    /** Set by the loader once it knows which mods are present. */
    public static ModList of(Collection<String> modIds) {
        current = new ModList(Set.copyOf(modIds));
        return current;
    }

    public static ModList get() {
        return current;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }
}

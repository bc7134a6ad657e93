// Stand-in for Minecraft's HolderSet: an ordered set of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Offers only direct lists; the game's also has tag-backed named sets.
 */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> holders;

        Direct(List<Holder<T>> holders) {
            this.holders = holders;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return holders.stream();
        }

        @Override
        public int size() {
            return holders.size();
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return holders.iterator();
        }
    }
}

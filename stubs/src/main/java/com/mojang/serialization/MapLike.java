// Stand-in for DataFixerUpper's MapLike: the fields of one object in some data format.
package com.mojang.serialization;

public interface MapLike<T> {
    /** The value under a key, or null when the key is absent. */
    T get(String key);
}

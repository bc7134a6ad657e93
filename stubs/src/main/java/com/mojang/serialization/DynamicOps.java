// Stand-in for DataFixerUpper's DynamicOps: how codecs read and write one data format, with the
// primitives, strings, booleans and string-keyed maps that the game's data uses.
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<MapLike<T>> getMap(T input);

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    /**
     * Keys are plain strings here, where DataFixerUpper's createMap takes keys of type T.
     */
    T createMap(Map<String, T> map);
}

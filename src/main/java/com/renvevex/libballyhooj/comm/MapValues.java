/*
 * Returns a map's value for a key, or the given default when that value is null or the key is
 * absent.
 */
package com.renvevex.libballyhooj.comm;

import java.util.Map;

import java8.util.Optional;

public final class MapValues {

    public static Object getOrDefault(Map map, String key, String defaultValue) {
        return Optional.ofNullable(map.get(key)).orElse(defaultValue);
    }

}

package kd.bos.nocode.restapi.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public class Maps {

    /** A new mutable map of the two entries, in order. */
    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        // Capacity 4 holds two entries without resizing (threshold 3 at load factor 0.75). When k1
        // equals k2, the second value replaces the first and the map has one entry.
        Map<K, V> map = new LinkedHashMap<>(4);
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}

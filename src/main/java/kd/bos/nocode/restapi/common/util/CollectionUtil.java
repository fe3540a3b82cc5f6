/*
 * Emptiness checks where a null array or map counts as empty, the same as one with no elements.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.Map;

/**
 * Emptiness checks that accept null.
 */
public class CollectionUtil {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}

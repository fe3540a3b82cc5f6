/*
 * Builds a cache key by joining the given parts with "/", so ("a", "b") gives "a/b".
 */
package kd.bos.nocode.cache;

/**
 * 缓存工具类查询
 *
 */
public class NoCodeCacheHelper {

    private NoCodeCacheHelper() {
    }

    public static String getCacheKey(String... keys) {
        return String.join("/", keys);
    }
}

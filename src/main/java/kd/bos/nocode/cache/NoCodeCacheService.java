/*
 * Wraps a single distributed sessionless cache region named "nocode", reached through one eagerly
 * created instance. It offers plain key/value storage and key/field/value storage. Each put that
 * is given no timeout falls back to DEFAULT_TIMEOUT_SECONDS.
 */
package kd.bos.nocode.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class NoCodeCacheService {

    private static final NoCodeCacheService INSTANCE = new NoCodeCacheService();

    public static NoCodeCacheService getInstance() {
        return INSTANCE;
    }

    private NoCodeCacheService() {

    }

    /**
     * Fetched once, while the singleton is constructed during class initialisation, and then
     * shared by every caller of getInstance.
     */
    private final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("nocode", new DistributeCacheHAPolicy(true, true));

    /**
     * 5天
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 432000;

    public void put(String key, String value, int timeoutSeconds) {
        CACHE.put(key, value, timeoutSeconds);
    }

    public void put(String key, String value) {
        put(key, value, DEFAULT_TIMEOUT_SECONDS);
    }

    public String get(String key) {
        return CACHE.get(key);
    }

    public void remove(String key) {
        CACHE.remove(key);
    }

    /**
     * Stores the value under a field inside the key; it is read back only through get(key, field),
     * not get(key).
     */
    public void put(String key, String field, String value, int timeoutSeconds) {
        CACHE.put(key, field, value, timeoutSeconds);
    }

    public void put(String key, String field, String value) {
        put(key, field, value, DEFAULT_TIMEOUT_SECONDS);
    }

    public String get(String key, String field) {
        return CACHE.get(key, field);
    }

    public void remove(String key, String field) {
        CACHE.remove(key, field);
    }

}

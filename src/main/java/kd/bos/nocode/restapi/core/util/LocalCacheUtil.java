/*
 * Thin wrapper over the platform's local in-memory cache. Every call fetches or creates a region
 * named "NocodeAPI" plus the current account id, so each account has its own region, then does one
 * get, put, remove or clear in it. The Class-typed overloads use the class's full name as the
 * cache type.
 */
package kd.bos.nocode.restapi.core.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

@SuppressWarnings("unchecked")
public class LocalCacheUtil {
    private static final int CACHE_TIME_OUT = 2 * 60 * 60;
    private static final int CACHE_MAX_ITEM_SIZE = 100000;
    private static final int CACHE_MAX_MEM_SIZE = 300;

    private LocalCacheUtil() {
        // do nothing
    }

    /**
     * A fresh config with the timeout, item-count and memory limits is built on every call.
     * RequestContext.get() must be non-null here, because the region name needs the account id.
     */
    private static LocalMemoryCache getLocalMemoryCache(String cacheType) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(CACHE_TIME_OUT);
        info.setMaxItemSize(CACHE_MAX_ITEM_SIZE);
        info.setMaxMemSize(CACHE_MAX_MEM_SIZE);

        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                "NocodeAPI".concat(RequestContext.get().getAccountId()),
                cacheType,
                info
        );
    }

    public static Object getCacheByKey(String cacheType, String key) {
        return getLocalMemoryCache(cacheType).get(key);
    }

    public static void setCacheByKey(String cacheType, String key, Object value) {
        getLocalMemoryCache(cacheType).put(key, value);
    }

    public static void removeCacheByKey(String cacheType, String key) {
        getLocalMemoryCache(cacheType).remove(key);
    }

    public static void clear(String cacheType) {
        getLocalMemoryCache(cacheType).clear();
    }

    public static <T> boolean checkIsInCache(Class<T> dataType, String key) {
        Object object = getLocalMemoryCache(dataType.getName()).get(key);
        return object != null;
    }

    public static <T> T getCacheByKey(Class<T> dataType, String key) {
        return (T) getLocalMemoryCache(dataType.getName()).get(key);
    }

    public static <T> void removeCacheByKey(Class<T> dataType, String key) {
        removeCacheByKey(dataType.getName(), key);
    }

    /**
     * Stores the value under the object's runtime class name, so object must be non-null and reads
     * must use that exact class. setCacheByKey("k", new ArrayList<>()) is found by
     * getCacheByKey(ArrayList.class, "k") but not by getCacheByKey(List.class, "k").
     */
    public static <T> void setCacheByKey(String key, T object) {
        setCacheByKey(object.getClass().getName(), key, object);
    }

    public static <T> void clear(Class<T> dataType) {
        clear(dataType.getName());
    }
}

// Stand-in for the host platform's local in-memory cache: entries expire after the configured timeout;
// past the item limit the oldest entry goes.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final long timeoutMillis;
    private final int maxItems;
    private final LinkedHashMap<String, Object[]> items = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutMillis = config.getTimeout() * 1000L;
        this.maxItems = config.getMaxItemSize();
    }

    public synchronized Object get(String key) {
        Object[] e = items.get(key);
        if (e == null) {
            return null;
        }
        if (timeoutMillis > 0 && System.currentTimeMillis() > (Long) e[1]) {
            items.remove(key);
            return null;
        }
        return e[0];
    }

    public synchronized void put(String key, Object value) {
        items.remove(key);
        items.put(key, new Object[]{value, System.currentTimeMillis() + timeoutMillis});
        if (maxItems > 0 && items.size() > maxItems) {
            Map.Entry<String, Object[]> oldest = items.entrySet().iterator().next();
            items.remove(oldest.getKey());
        }
    }

    public synchronized void remove(String key) {
        items.remove(key);
    }

    public synchronized void clear() {
        items.clear();
    }
}

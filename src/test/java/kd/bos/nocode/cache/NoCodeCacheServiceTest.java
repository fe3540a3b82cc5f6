package kd.bos.nocode.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NoCodeCacheServiceTest {

    /** Plain and field (hash) form: put, get, remove; removing a key takes its fields. */
    @Test
    void putGetRemove() throws InterruptedException {
        NoCodeCacheService cache = NoCodeCacheService.getInstance();
        String key = NoCodeCacheHelper.getCacheKey("test", "listconfig", String.valueOf(System.nanoTime()));
        cache.put(key, "v1");
        assertEquals("v1", cache.get(key));
        cache.put(key, "v2");
        assertEquals("v2", cache.get(key));
        cache.remove(key);
        assertNull(cache.get(key));

        cache.put(key, "f1", "a");
        cache.put(key, "f2", "b");
        assertEquals("a", cache.get(key, "f1"));
        assertNull(cache.get(key));
        cache.remove(key, "f1");
        assertNull(cache.get(key, "f1"));
        assertEquals("b", cache.get(key, "f2"));
        cache.remove(key);
        assertNull(cache.get(key, "f2"));

        cache.put(key, "short", 1);
        Thread.sleep(1100);
        assertNull(cache.get(key));
    }
}

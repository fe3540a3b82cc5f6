// Stand-in for the host platform: a trace span; its tags, error and time are logged when it closes.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(EntityTraceSpan.class);
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private Throwable error;

    EntityTraceSpan(String type, String name) {
        this.name = type + "/" + name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    /** Marks the span as failed with the error; the caller decides whether to rethrow. */
    public void throwException(Throwable e) {
        this.error = e;
    }

    @Override
    public void close() {
        LOG.debug(name + " " + tags + " " + (System.currentTimeMillis() - start) + "ms", error);
    }
}

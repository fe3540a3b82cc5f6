// Stand-in for the host platform's trace span: times a piece of work, keeps the tags set on it and
// logs both when closed.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(TraceSpan.class);

    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * The span's tags, which the tag injectors write to.
     */
    public Map<String, String> getInnerSpan() {
        return tags;
    }

    @Override
    public void close() {
        LOG.debug("trace " + type + " " + name + " " + (System.currentTimeMillis() - start) + "ms " + tags);
    }
}

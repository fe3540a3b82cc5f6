// Stand-in for the host platform: entity tracing; spans are written to the log (system property
// "trace.realtime" turns on the realtime spans callers write only when it is on).
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static boolean isRealtime() {
        return Boolean.getBoolean("trace.realtime");
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type, name);
    }
}

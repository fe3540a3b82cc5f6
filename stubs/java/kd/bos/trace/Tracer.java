// Stand-in for the host platform's tracer: opens a span of the given type and name.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}

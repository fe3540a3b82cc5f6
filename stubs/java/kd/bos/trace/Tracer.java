// Stand-in for the host platform's tracer: opens a span of the given type and name.
package kd.bos.trace;

import kd.bos.context.RequestContext;

public class Tracer {

    /**
     * The servlet opens one span per request: like the host, the request then runs in a fresh
     * request context, so each request has its own trace id.
     */
    public static TraceSpan create(String type, String name) {
        RequestContext.copyAndSet(new RequestContext());
        return new TraceSpan(type, name);
    }
}

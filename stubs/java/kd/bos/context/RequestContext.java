// Stand-in for the host platform's request context: one fixed user, account and tenant for every
// request. The tenant is not one that the licence check lets through, and no setting changes it.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void copyAndSet(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return 100000L;
    }

    public String getUserName() {
        return "nocode";
    }

    public String getAccountId() {
        return "100001";
    }

    public String getTenantId() {
        return "tenant_local";
    }

    public long getOrgId() {
        return 100000L;
    }

    public Lang getLang() {
        return Lang.get();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return "session-" + traceId;
    }

    /**
     * The kind of client the request came from.
     */
    public String getClient() {
        return "web";
    }
}

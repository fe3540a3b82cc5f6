// Stand-in for the host platform's topology tags: records on a span which client called which app.
package kd.bos.trace.reporter.topology;

import java.util.Map;

public class TopologyTagInject {

    /**
     * The client type to report; "unknown" when there is none.
     */
    public static String getClient(String client) {
        return client == null || client.isEmpty() ? "unknown" : client;
    }

    public static void setWebTag(Map<String, String> span, String client, String destAppId) {
        span.put("client", client);
        if (destAppId != null) {
            span.put("destAppId", destAppId);
        }
    }
}

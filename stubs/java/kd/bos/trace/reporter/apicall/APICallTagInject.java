// Stand-in for the host platform's API call tags: records on a span who called what, from where.
package kd.bos.trace.reporter.apicall;

import java.util.Map;

public class APICallTagInject {

    public static void setHttpTag(Map<String, String> span, String remoteAddr, String localAddr, String protocol,
            String uri, String destAppId) {
        span.put("remote", remoteAddr);
        span.put("local", localAddr);
        span.put("protocol", protocol);
        span.put("uri", uri);
        if (destAppId != null) {
            span.put("destAppId", destAppId);
        }
    }
}

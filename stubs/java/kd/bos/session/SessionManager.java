// Stand-in for the host platform's session manager: keeps one CSRF token per global session id,
// made the first time it is asked for.
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    public static String getCSRFTokenValue(String globalSessionId) {
        if (globalSessionId == null) {
            return null;
        }
        return CSRF_TOKENS.computeIfAbsent(globalSessionId, k -> UUID.randomUUID().toString().replace("-", ""));
    }
}

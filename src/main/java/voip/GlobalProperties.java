package voip;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide values shared with the call endpoint: the application keeps its context here, and
 * Settings2 keeps the push token of the last SIP registration under "token".
 */
public class GlobalProperties {
    public static final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * The push token given to the last SIP registration, or null before any.
     */
    public static String getToken() {
        Object token = values.get("token");
        return token == null ? null : token.toString();
    }
}

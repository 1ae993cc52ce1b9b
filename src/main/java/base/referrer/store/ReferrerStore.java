package base.referrer.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the install referrer told the app, kept in memory for the life of the process.
 */
public final class ReferrerStore {
    private static final ReferrerStore INSTANCE = new ReferrerStore();

    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    private ReferrerStore() {
    }

    public static ReferrerStore getInstance() {
        return INSTANCE;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The value stored under key, or defValue when none is. */
    public Object get(String key, Object defValue) {
        Object value = values.get(key);
        return value != null ? value : defValue;
    }
}

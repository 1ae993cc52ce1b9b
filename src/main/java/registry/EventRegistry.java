package registry;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Process-wide registry of the screens that take part in app events. Entries are held weakly, so
 * a destroyed screen drops out without an unregister call.
 */
public final class EventRegistry {

    private static final EventRegistry INSTANCE = new EventRegistry();

    private final Map<Object, Boolean> subscribers = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    private EventRegistry() {
    }

    public static EventRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        if (subscriber != null) {
            subscribers.put(subscriber, Boolean.TRUE);
        }
    }
}

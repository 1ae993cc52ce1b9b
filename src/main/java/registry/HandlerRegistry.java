package registry;

import java.util.ArrayList;
import java.util.List;

import resource.ResourceHandler;

/**
 * Lookup returns the first handler, in registration order, whose class equals or is a supertype of
 * the target, so a handler for a supertype also serves its subclasses. Returns null when none
 * matches.
 */
public class HandlerRegistry {

    private final List entries = new ArrayList();

    public synchronized void register(Class targetClass, ResourceHandler handler) {
        entries.add(new TypeEntry(targetClass, handler));
    }

    @SuppressWarnings("unchecked")
    public synchronized ResourceHandler findHandler(Class target) {
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            TypeEntry entry = (TypeEntry) entries.get(i);
            if (entry.matches(target)) {
                return entry.handler;
            }
        }
        return null;
    }

    private static final class TypeEntry {
        private final Class type;
        final ResourceHandler handler;

        TypeEntry(Class targetClass, ResourceHandler handler) {
            this.type = targetClass;
            this.handler = handler;
        }

        @SuppressWarnings("unchecked")
        boolean matches(Class targetClass) {
            return type.isAssignableFrom(targetClass);
        }
    }
}

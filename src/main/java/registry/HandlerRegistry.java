/*
 * Keeps an ordered list of pairs, each a class and a ResourceEncoder. findHandler returns the
 * encoder of the first registered pair whose class is the target or a supertype of it, or null
 * when none matches, so an earlier, broader registration shadows a later, narrower one.
 */
package registry;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.ResourceEncoder;

public class HandlerRegistry {

    private final List entries = new ArrayList();

    public synchronized void register(Class targetClass, ResourceEncoder handler) {
        entries.add(new TypeEntry(targetClass, handler));
    }

    @SuppressWarnings("unchecked")
    public synchronized ResourceEncoder findHandler(Class target) {
        // Reading the size once is enough, because the lock held for the whole loop stops register
        // from adding entries during it.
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
        final ResourceEncoder handler;

        TypeEntry(Class targetClass, ResourceEncoder handler) {
            this.type = targetClass;
            this.handler = handler;
        }

        @SuppressWarnings("unchecked")
        boolean matches(Class targetClass) {
            return type.isAssignableFrom(targetClass);
        }
    }
}

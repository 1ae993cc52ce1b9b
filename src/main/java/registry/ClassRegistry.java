/*
 * Keeps an ordered list of pairs, each a class and a ResourceDecoder, and looks up a decoder for a
 * given type. register appends a pair, and findHandler returns the decoder of the first pair in
 * registration order whose class is the type itself or a supertype of it, or null when none
 * matches. Both methods lock the instance.
 */
package registry;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.ResourceDecoder;

public class ClassRegistry {

    private final List entries = new ArrayList();

    public synchronized void register(Class sourceClass, ResourceDecoder decoder) {
        entries.add(new RegistryEntry(sourceClass, decoder));
    }

    @SuppressWarnings("unchecked")
    public synchronized ResourceDecoder findHandler(Class type) {
        for (Object entry : entries) {
            RegistryEntry registryEntry = (RegistryEntry) entry;
            if (registryEntry.matches(type)) {
                return registryEntry.handler;
            }
        }
        return null;
    }

    private static final class RegistryEntry {
        private final Class type;
        final ResourceDecoder handler;

        @SuppressWarnings("unchecked")
        RegistryEntry(Class type, ResourceDecoder handler) {
            this.type = type;
            this.handler = handler;
        }

        @SuppressWarnings("unchecked")
        boolean matches(Class dataClass) {
            return type.isAssignableFrom(dataClass);
        }
    }
}

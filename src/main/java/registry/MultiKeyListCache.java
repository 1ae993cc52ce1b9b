/*
 * Caches lists by a triple of classes and reuses one pooled lookup key, in the same way as
 * LoadPathCache but without a sentinel, so a null result means either never stored or stored as
 * null. Stores use a fresh key, because the map keeps it.
 */
package registry;

import androidx.collection.ArrayMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.util.MultiClassKey;

public class MultiKeyListCache {

    private final AtomicReference keyPool = new AtomicReference();

    private final ArrayMap cache = new ArrayMap();

    public List getCachedList(Class dataClass, Class listClass, Class resourceClass) {
        MultiClassKey key = (MultiClassKey) keyPool.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey(dataClass, listClass, resourceClass);
        } else {
            key.set(dataClass, listClass, resourceClass);
        }
        List result;
        synchronized (cache) {
            result = (List) cache.get(key);
        }
        keyPool.set(key);
        return result;
    }

    public void putList(Class dataClass, Class listClass, Class resourceClass, List list) {
        synchronized (cache) {
            cache.put(new MultiClassKey(dataClass, listClass, resourceClass), list);
        }
    }
}

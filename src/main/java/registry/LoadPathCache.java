/*
 * Caches Glide LoadPath objects by a triple of data, resource and transcode class. Lookups reuse
 * one pooled MultiClassKey instead of allocating a key per call, while stores always build a fresh
 * key, because the map keeps that key. A stored null becomes the shared emptyLoadPath sentinel, so
 * getLoadPath returns null only for a triple never stored, and callers recognize a cached miss
 * with isEmptyLoadPath.
 */
package registry;

import androidx.collection.ArrayMap;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

public class LoadPathCache {

    // Stored in place of null so that a lookup without a path is cached too.
    private static final LoadPath emptyLoadPath = new LoadPath(
            Object.class, Object.class, Object.class,
            Collections.singletonList(new DecodePath(Object.class, Object.class, Object.class,
                    Collections.emptyList(), new UnitTranscoder(), null)),
            null);

    private final ArrayMap cache = new ArrayMap();

    private final AtomicReference keyPool = new AtomicReference();


    // Reuses a pooled key, if any, instead of allocating one per lookup.
    private MultiClassKey obtainKey(
            Class dataClass, Class resourceClass, Class transcodeClass) {
        // getAndSet(null) gives the pooled key to one thread at a time; a concurrent caller finds
        // null and builds its own key.
        MultiClassKey result = (MultiClassKey) keyPool.getAndSet(null);
        if (result == null) {
            result = new MultiClassKey();
        }
        result.set(dataClass, resourceClass, transcodeClass);
        return result;
    }

    @SuppressWarnings("unchecked")
    public LoadPath getLoadPath(
            Class dataClass, Class resourceClass, Class transcodeClass) {
        MultiClassKey key = obtainKey(dataClass, resourceClass, transcodeClass);
        LoadPath result;
        synchronized (cache) {
            result = (LoadPath) cache.get(key);
        }
        // The key returns to the pool only after the lookup is done; it must never be put in the
        // map, since the next call changes its fields.
        keyPool.set(key);
        return result;
    }

    public boolean isEmptyLoadPath(LoadPath loadPath) {
        return emptyLoadPath.equals(loadPath);
    }

    public void putLoadPath(
            Class dataClass, Class resourceClass, Class transcodeClass, LoadPath loadPath) {
        synchronized (cache) {
            cache.put(
                    new MultiClassKey(dataClass, resourceClass, transcodeClass),
                    loadPath == null ? emptyLoadPath : loadPath);
        }
    }
}

/*
 * Keeps one process-wide LRU cache of bitmaps by key, measured in bytes so the limit matches
 * maxMemory/8. The least recently used entries are evicted once the total passes that limit, and
 * null keys or bitmaps are ignored.
 */
package common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The contact thumbnails already loaded, by photo URI, up to 1/8 of the app's memory.
 */
public class ThumbnailCache {
    public static final ThumbnailCache shared = new ThumbnailCache();

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}

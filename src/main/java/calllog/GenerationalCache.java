package calllog;

import android.util.LruCache;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cache whose entries remember the generation in which they were stored.
 * Calling {@code invalidate()} starts a new generation, after which all
 * previously stored entries report themselves as stale.
 */
public class GenerationalCache {

  public static interface CacheEntry {

    /**
     * Returns {@code true} the entry is considered stale, and should be
     * cleaned up.
     */
    boolean isStale();

    /**
     * Returns the value stored in this {@code CacheEntry}.
     */
    Object getValue();
  }

  /** Returns a new generational cache of the given maximum size. */
  public static GenerationalCache create(int size) {
    return wrap(new LruCache<Object, CacheEntry>(size));
  }

  /**
   * Returns a new generational cache wrapping the given cache.
   */
  public static GenerationalCache wrap(LruCache cache) {
    return new GenerationalCache(cache);
  }

  /**
   * Starts a new generation, making all existing entries stale.
   */
  public void invalidate() {
    // Nothing is removed. Old entries stay until LRU eviction and report themselves stale.
    generation.incrementAndGet();
  }

  /**
   * Returns the value associated with the given key or {@code null} if
   * there is none.
   */
  public Object get(Object key) {
    // get does not test isStale. Callers that need fresh values use getEntry and check it
    // themselves.
    CacheEntry entry = getEntry(key);
    if (entry == null) 
    {
      return null;
    }
    return entry.getValue();
  }


  public CacheEntry getEntry(Object key) {
    return (CacheEntry) cache.get(key);
  }

  public CacheEntry newEntry(Object value) {
    // The entry records the current generation number and also keeps the shared counter, so later
    // invalidations show up.
    return new GenerationEntry(value, generation);
  }

  public void put(Object key, Object value) {
    // put replaces any entry for the same key with one stamped with the current generation.
    cache.put(key, newEntry(value));
  }

  private GenerationalCache(LruCache cache) {
    this.cache = cache;
    // Generations start at 0.
    this.generation = new AtomicInteger(0);
  }

  private static class GenerationEntry implements CacheEntry {
    public GenerationEntry(Object value, AtomicInteger currentGeneration) {
      this.value = value;
      this.generationRef = currentGeneration;
      this.generation = currentGeneration.get();
    }

    @Override public Object getValue() {
      return this.value;
    }

    /**
     * For example, an entry stored at generation 0 is stale once one invalidate has moved the
     * counter to 1.
     */
    @Override public boolean isStale() {
      return this.generation != this.generationRef.get();
    }

    public final Object value;

    private final AtomicInteger generationRef;
    private final int generation;

  }

  private LruCache cache;
  private final AtomicInteger generation;

}

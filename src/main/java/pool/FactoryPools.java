package pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factory methods for creating commonly used {@link Pool Pools}.
 */
public abstract class FactoryPools {
  /**
   * One shared instance serves every element type; reset ignores its argument, so it holds no
   * state.
   */
  private static final Resetter noOpResetter = new Resetter() {
    @Override
    public void reset(Object o) {

    }
  };

  /**
   * Implement this interface to allow a resource class to test membership in an object pool, which
   * may track membership in additional structures.
   */
  public interface Poolable {
    NumberListAdapter getResettable();
  }

  /**
   * Implement this interface to create new instances of the object to be pooled.
   *
   * @param <T> The type of object that will be produced.
   */
  public interface Factory<T> {
    T create();
  }

  /**
   * Implement this interface to perform some resetting action on an object before it is returned to
   * the pool.
   *
   * @param <T> The type of object that will be reset.
   */
  public interface Resetter<T> {
    void reset(T object);
  }

  /**
   * Returns a new pool that uses the given factory to produce new instances when the pool is empty.
   *
   * @param size The maximum number of objects to store in the pool.
   * @param factory The factory that will produce new instances.
   * @param <T> The type of object that will be pooled.
   */
  public static <T> Pools.Pool<T> createPoolWithFactory(int size, Factory<T> factory) {
    // The synchronized backing pool lets acquire and release be called from more than one thread.
    return wrapWithFactory(new Pools.SynchronizedPool<T>(size), factory);
  }

  /**
   * Wraps a pool with a factory.
   *
   * @param pool The pool to wrap.
   * @param factory The factory that will produce new instances.
   * @param <T> The type of object that will be pooled.
   */
  private static <T> Pools.Pool<T> wrapWithFactory(Pools.Pool<T> pool, Factory<T> factory) {
    return createPool(pool, factory, getNoOpResetter());
  }

  /**
   * Returns a new pool that uses the given factory to produce new instances when the pool is empty.
   *
   * @param pool The pool that will be used to store instances.
   * @param factory The factory that will produce new instances.
   * @param resetter The resetter that will reset instances before they return to the pool.
   * @param <T> The type of object that will be pooled.
   */
  private static <T> Pools.Pool<T> createPool(
      Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new FactoryPool<T>(pool, factory, resetter);
  }

  /**
   * This unchecked cast cannot fail at use, because the shared resetter never reads the object it
   * is given.
   */
  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> getNoOpResetter() {
    return (Resetter<T>) noOpResetter;
  }

  /**
   * Returns a new pool of the default size with a factory that creates {@link List} instances and
   * a resetter that calls {@link List#clear()}.
   */
  public static <K, V> Pools.Pool<K> createDefaultListPool() {
    // The default capacity is 20 pooled lists.
    return createListPool(
        20);
  }

  /**
   * Returns a new pool of the given size with a factory that creates {@link List} instances and
   * a resetter that calls {@link List#clear()}.
   *
   * @param size The maximum number of objects to store in the pool.
   */
  public static <K, V> Pools.Pool<K> createListPool(int size) {
    return createPool(
        new Pools.SynchronizedPool<K>(size),
        new Factory<K>() {
          @Override
          public K create() {
            // Every instance is an ArrayList cast to K, so K has to be a type an ArrayList can be
            // used as.
            return (K) new ArrayList<>();
          }
        },
        new Resetter<K>() {
          @Override
          public void reset(K object) {
            // Clearing on release means acquire hands out an empty list, whether it is new or
            // reused.
            clearList((List) object);
          }

          private void clearList(List list) {
            list.clear();
          }
        });
  }

  /**
   * Wraps a bounded pool. When the pool is empty, acquire falls back to the factory instead of
   * returning null.
   */
  private static final class FactoryPool<T> implements Pools.Pool<T> {
    private final Pools.Pool<T> pool;
    private final Factory<T> factory;
    private final Resetter<T> resetter;

    FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // The backing pool returns null when it holds nothing.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          result.getClass().toString();
        }
      }
      // Poolable objects carry a membership flag. It is cleared on the way out and set again in
      // release.
      if (result instanceof Poolable) {
        NumberListAdapter resettable = ((Poolable) result).getResettable();
        resettable.setInPool(false);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      // The flag is set before reset runs. A second release of the same instance makes the
      // synchronized backing pool throw.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getResettable().setInPool(true);
      }
      resetter.reset(instance);
      // Returns false when the backing pool is already full, and the instance is then not kept.
      return pool.release(instance);
    }
  }
}

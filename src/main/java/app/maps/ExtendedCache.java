package app.maps;

/**
 * Extended version of the {@link CoreCache}
 *
 * @see CoreCache
 */
public abstract class ExtendedCache extends CoreCache {
}

/*
 * Abstract subtype of BaseCache that declares no members of its own.
 */
package app.maps;

public abstract class DefaultCache extends BaseCache {
}

/*
 * Abstract Java subclass of the kotlinx.coroutines AbstractFlow that adds no members of its own.
 */
package flow.internal;

public abstract class AbstractFlow extends kotlinx.coroutines.flow.AbstractFlow {
}

package flow.internal;

import app.maps.Iterators;

import java.util.Iterator;

/**
 * Element-free sequence. The private constructor keeps INSTANCE as the only instance.
 */
final class EmptyIterable implements ElementSequence {
    public static final EmptyIterable INSTANCE = new EmptyIterable();

    private EmptyIterable() {
    }

    @Override
    public Iterator iterator() {
        return Iterators.EMPTY;
    }
}

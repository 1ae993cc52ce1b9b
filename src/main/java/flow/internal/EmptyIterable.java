/*
 * Singleton Kotlin Sequence with no elements: each iterator() call returns Kotlin's shared
 * EmptyIterator, and the private constructor keeps INSTANCE the only instance.
 */
package flow.internal;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;
import kotlin.sequences.Sequence;

final class EmptyIterable implements Sequence {
    public static final EmptyIterable INSTANCE = new EmptyIterable();

    private EmptyIterable() {
    }

    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}

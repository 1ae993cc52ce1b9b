/*
 * Builds a Kotlin Pair from two values through a static factory.
 */
package app.core;

import kotlin.Pair;

public abstract class Pairs {
    public static final Pair of(Object first, Object secnod) {
        return new Pair(first, secnod);
    }
}

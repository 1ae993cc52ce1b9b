/*
 * Implements Kotlin's Lazy over a value fixed at construction, so reading it never computes
 * anything and it always reports itself initialized.
 */
package app.core;

import java.io.Serializable;

import kotlin.Lazy;

public final class ValueHolder implements Lazy, Serializable {

    private final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String toString() {
        // String.valueOf renders a null value as "null" instead of throwing.
        return String.valueOf(this.getValue());
    }
}

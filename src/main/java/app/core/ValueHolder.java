package app.core;

import java.io.Serializable;

public final class ValueHolder implements ConfirmDialogs, Serializable {

    private final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // String.valueOf turns a null held value into "null" instead of throwing.
        return String.valueOf(this.getValue());
    }
}

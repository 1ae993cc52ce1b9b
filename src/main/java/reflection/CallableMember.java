package reflection;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;

/**
 * Represents any Kotlin callable: function, property or property accessor.
 */
public interface CallableMember extends KAnnotatedElement {
    /**
     * Returns the type of the value returned by this callable.
     */
    public abstract KType getReturnType();

    /**
     * Returns the list of type parameters of this function or property.
     */
    public abstract List getTypeParameters();

    /**
     * Returns the parameters of this callable.
     */
    public abstract List getParameters();

    /**
     * Returns the visibility of this callable.
     */
    public abstract Visibility getVisibility();

    /**
     * Returns {@code true} if this callable is declared with the 'final' modifier.
     */
    public abstract boolean isFinal();

    /**
     * Returns {@code true} if this callable is declared with the 'open' modifier.
     */
    public abstract boolean isOpen();

    /**
     * Returns {@code true} if this callable is declared with the 'abstract' modifier.
     */
    public abstract boolean isAbstract();

    /**
     * Returns {@code true} if this callable is declared with the 'suspend' modifier.
     */
    public abstract boolean isSuspend();

    /**
     * Calls the function or getter with the specified arguments.
     */
    public abstract Object call(Object... args);

    /**
     * Calls the function or getter with the arguments given as a map.
     */
    public abstract Object callBy(Map args);
}

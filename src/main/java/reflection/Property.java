package reflection;

/**
 * Represents a property with a getter.
 */
public interface  Property extends PropertyMember, kotlin.jvm.functions.Function0 {
    /**
     * Returns the property getter declaration.
     */
    public abstract Getter getGetter();

    /**
     * Returns the current value of the property.
     */
    public abstract Object get();

    public abstract Object getDelegate();

    /**
     * The getter is itself invokable, separate from the property's own get.
     */
    public interface Getter extends PropertyMember.Accessor, kotlin.jvm.functions.Function0 {
    }
}

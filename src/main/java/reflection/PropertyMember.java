package reflection;

/**
 * Represents a property declaration.
 */
public interface PropertyMember extends CallableMember {
    /**
     * Returns {@code true} if the property is declared with the 'const' modifier.
     */
    public abstract boolean isConst();

    /**
     * Returns {@code true} if the property is declared with the 'lateinit' modifier.
     */
    public abstract boolean isLateinit();

    /**
     * Property accessors are FunctionMembers, so they answer the same modifier queries as ordinary
     * functions.
     */
    interface Accessor extends FunctionMember {
    }
}

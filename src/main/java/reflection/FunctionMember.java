package reflection;

import kotlin.Function;

/**
 * Represents a function.
 */
public interface FunctionMember extends CallableMember, Function {
   @Override
   public abstract boolean isSuspend();

   /**
    * Returns true if this function is declared with the 'infix' modifier.
    */
   public abstract boolean isInfix();

    /**
     * Returns {@code true} if this function is declared with the 'external' modifier.
     */
    public abstract boolean isExternal();

    /**
     * Returns {@code true} it this function is declared with the 'inline' modifier.
     */
    public abstract boolean isInline();

    /**
     * Returns {@code true} it this function is declared with the 'operator' modifier.
     */
    public abstract boolean isOperator();
}

/*
 * Single-method test deciding whether one character passes a filter.
 */
package calllog;

public interface CharPredicate {
  boolean test(char character);
}

package stringset;

/**
 * A string set that can be checked against a given string.
 */
public interface StringSet {

  /**
   * Returns a copy of the string set.
   */
  StringSet copy();

  /**
   * Checks if the string set's value occurs in the given string.
   */
  boolean contains(String string);

  /**
   * Returns the value the string set was created with.
   */
  String getValue();

  /**
   * CsvStringSet returns its stored value unchanged here.
   */
  @Override
  String toString();
}

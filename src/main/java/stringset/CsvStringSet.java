/*
 * Matches one fixed value against comma-separated input. contains strips every space from the
 * input, splits it on commas and checks each piece for exact equality. The non-null value alone
 * decides equality, the hash and the string form.
 */
package stringset;

import java.util.regex.Pattern;

/**
 * A string set holding a single value, which is looked up in a comma-separated list.
 */
public class CsvStringSet implements StringSet {

  private static final Pattern SPACE_PATTERN = Pattern.compile(" ");
  private static final Pattern COMMA_PATTERN = Pattern.compile(",");

  private final String value;

  public CsvStringSet(String value) {
    // Rejecting null here lets equals, hashCode and contains use value without null checks.
    if (value == null) {
      throw new IllegalArgumentException();
    }

    this.value = value;
  }

  @Override
  public StringSet copy() {
    return new CsvStringSet(getValue());
  }

  @Override
  public boolean contains(String string) {
    // Only the space character is removed, including inside items, so "a, b c" becomes "a,bc";
    // tabs and other whitespace stay.
    string = SPACE_PATTERN.matcher(string).replaceAll("");
    String[] values = COMMA_PATTERN.split(string);
    // Example: value "b" with input "a, b ,c" gives pieces a, b and c, so this returns true. A
    // value that contains a space can never match.
    for (String value : values) {
      if (this.value.equals(value)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CsvStringSet csvStringSet = (CsvStringSet) o;

    return value.equals(csvStringSet.value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return getValue();
  }
}

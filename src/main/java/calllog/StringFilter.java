package calllog;

import java.util.ArrayList;

import call.free.international.phone.callfree.tools.CollectionFactory;

/**
 * Wrapper around a filtering operation on the contents of a string.
 */
public class StringFilter {

  /** Default filter. */
  public static final CharPredicate defaultFilter = new DefaultCharFilter();

  /**
   * Filter the input from the given index to the end of the string. All
   * characters that do not pass the filter will be removed.
   *
   * @param input
   * @return the filtered string
   */
  public static String filterFrom(String input, int from, CharPredicate filter) {
    StringBuilder filtered = new StringBuilder();
    // Relative order is kept. A from at or past the end gives "", and a negative from throws from
    // charAt. For example, "a1b2" from 1 with a digit filter gives "12".
    for (int i = from; i < input.length(); i++) {
      char c = input.charAt(i);
      if (filter.test(c)) {
        filtered.append(c);
      }
    }
    return filtered.toString();
  }

  /**
   * Filter the entire input. All characters that do not pass the filter will
   * be removed.
   *
   * @param input
   * @return the filtered string
   */
  public static String filterAll(String input, CharPredicate filter) {
    return filterFrom(input, 0, filter);
  }

  /**
   *
   * @param input the text to filter
   * @param filter character-wise character filter
   */
  public StringFilter(String input, CharPredicate filter) {
    // No filtering happens here. The text and filter are only stored.
    this.text = input;
    this.filter = filter;
  }

  /** The text being filtered */
  private String text;

  /**
   * Prefix and suffix start empty rather than null.
   */
  private String prefix = "";

  private String suffix = "";

  private final ArrayList parts = CollectionFactory.newArrayList();

  /** character filter */
  private final CharPredicate filter;

  /** set a new string */
  public void setText(String newText) {
    // Only the text changes. The filter given at construction is kept.
    this.text = newText;

  }
}

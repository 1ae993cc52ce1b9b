/*
 * Finds the first position where keyword matches text starting at the beginning of a word, words
 * being runs of letters and digits. Each source character is upper-cased and compared with keyword
 * as given, so keyword letters must already be upper case to match.
 */
package text.highlight;

public abstract class WordMatcher {

    public static int indexOfWord(CharSequence source, String keyword) {
        if (keyword != null && source != null) {
            int length = source.length();
            int itemLength = keyword.length();
            if (itemLength == 0) {
                return -1;
            } else if (length < itemLength) {
                return -1;
            } else {
                int i = 0;

                while (i < length) {
                    int k;
                    while (i < length) {
                        if (Character.isLetterOrDigit(source.charAt(i))) {
                            break;
                        }

                        ++i;
                    }

                    // Fewer characters remain than the keyword needs, so no later word can match
                    // either.
                    if (i + itemLength > length) {
                        return -1;
                    }

                    for (k = 0; k < itemLength; ++k) {
                        char current = source.charAt(i + k);
                        char upper = Character.toUpperCase(current);

                        if (upper != keyword.charAt(k)) {
                            break;
                        }
                    }

                    if (k == itemLength) {
                        return i;
                    }

                    // After a failed try, skips the rest of the current word so the next attempt
                    // starts at a word start. Example: "john smith" with "SMI" fails at 0, skips
                    // to 4, then matches at 5.
                    while (i < length && Character.isLetterOrDigit(source.charAt(i))) {
                        ++i;
                    }
                }

                return -1;
            }
        } else {
            return -1;
        }
    }
}

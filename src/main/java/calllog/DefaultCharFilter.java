package calllog;

/**
 * The default query filter of the dialpad search: keeps letters, digits and the dialpad symbols
 * '+', '*' and '#', and drops spaces, dashes and brackets.
 */
public class DefaultCharFilter implements CharPredicate {
    @Override
    public boolean test(char character) {
        return Character.isLetterOrDigit(character) || character == '+' || character == '*' || character == '#';
    }
}

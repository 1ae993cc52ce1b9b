/*
 * Reads a stored recipient list as RFC 822 addresses, one ParsedRecipient per token, with the
 * token's address as number and its display name as name; a bare number like "+15550101" gets no
 * name.
 */
package app.messaging;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a stored recipient string such as {@code "Ann <+15550100>, +15550101"} into numbers with
 * their optional names.
 */
public final class RecipientParser {

    public static final class ParsedRecipient {
        public final String number;
        public final String name;

        ParsedRecipient(String number, String name) {
            this.number = number;
            this.name = name;
        }
    }

    public static List<ParsedRecipient> parse(String storedRecipients) {
        List<ParsedRecipient> result = new ArrayList<>();
        // Null or empty input gives an empty list instead of reaching the tokenizer.
        if (TextUtils.isEmpty(storedRecipients)) {
            return result;
        }
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(storedRecipients)) {
            result.add(new ParsedRecipient(token.getAddress(), token.getName()));
        }
        return result;
    }
}

package calllog;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Options of the dialpad search query.
 */
public final class QueryOptions {
    private QueryOptions() {
    }

    /** The character filter applied to queries (StringFilter.defaultFilter). */
    public static CharPredicate defaults() {
        return StringFilter.defaultFilter;
    }

    /** Whether the text holds a dialable number, i.e. at least one digit once separators go. */
    public static boolean checkNumber(String number) {
        String stripped = PhoneNumberUtils.stripSeparators(number);
        return !TextUtils.isEmpty(stripped) && stripped.matches(".*[0-9].*");
    }
}

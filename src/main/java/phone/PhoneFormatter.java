package phone;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Formats phone numbers for display.
 */
public class PhoneFormatter {

    /**
     * Formats a number the way the phone shows it ("+12065550100" -> "+1 206-555-0100"). A number
     * that cannot be formatted is returned as given.
     */
    public static String formatNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }
}

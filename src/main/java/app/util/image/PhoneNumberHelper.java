package app.util.image;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.ShortNumberInfo;

import java.util.Locale;

/**
 * Phone number helpers over libphonenumber. A number without a leading '+' is read in the
 * default locale's region.
 */
public final class PhoneNumberHelper {

    private PhoneNumberHelper() {
    }

    private static String defaultRegion() {
        String region = Locale.getDefault().getCountry();
        return TextUtils.isEmpty(region) ? "US" : region;
    }

    private static Phonenumber.PhoneNumber parse(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(number, defaultRegion());
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** Keeps only the dialable characters: digits, '+', '*', '#', ',' and ';'. */
    public static String stripToDialable(String number) {
        return PhoneNumberUtils.stripSeparators(number);
    }

    /** "+44 20" and "0044 20" both become "4420". */
    public static String removeInternationalPrefix(String number) {
        if (number == null) {
            return null;
        }
        if (number.startsWith("+")) {
            return number.substring(1);
        }
        if (number.startsWith("00")) {
            return number.substring(2);
        }
        return number;
    }

    /** "0044 20" becomes "+44 20"; other numbers are returned as they are. */
    public static String replaceZeroPrefixWithPlus(String number) {
        if (number != null && number.startsWith("00")) {
            return "+" + number.substring(2);
        }
        return number;
    }

    public static boolean isValidNumber(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        return parsed != null && PhoneNumberUtil.getInstance().isValidNumber(parsed);
    }

    public static boolean isEmergencyNumber(String number) {
        return !TextUtils.isEmpty(number) && ShortNumberInfo.getInstance().isEmergencyNumber(number, defaultRegion());
    }

    /**
     * Whether a call can be placed to the number: the presentation must be 1 (allowed) and the
     * number neither empty nor one of the legacy unknown markers "-1", "-2" and "-3".
     */
    public static boolean isCallNumber(String number, int presentation) {
        return presentation == 1 && !TextUtils.isEmpty(number)
                && !"-1".equals(number) && !"-2".equals(number) && !"-3".equals(number);
    }

    /** International form for a number with '+', national form otherwise; unparsable input as is. */
    public static String formatForDisplay(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        if (parsed == null) {
            return number;
        }
        PhoneNumberUtil.PhoneNumberFormat format = number.startsWith("+")
                ? PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL : PhoneNumberUtil.PhoneNumberFormat.NATIONAL;
        return PhoneNumberUtil.getInstance().format(parsed, format);
    }

    public static String formatNumber(String number) {
        return formatForDisplay(number);
    }

    public static String formatIntlOrNational(String number) {
        return formatForDisplay(number);
    }

    public static String format(String number) {
        return formatForDisplay(number);
    }

    /** A US number, with or without its country code, in national form: "(201) 555-0123". */
    public static String formatUsNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        try {
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(number, "US");
            return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }
}

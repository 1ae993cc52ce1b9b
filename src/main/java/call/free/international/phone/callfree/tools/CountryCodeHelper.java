package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.text.TextUtils;

import call.free.international.phone.callfree.tools.dao.bean.DigitEntry;

import app.util.image.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

// Each entry is '#'-separated: [0] flag unicode, [2] country name, [3] dialing code.
public abstract class CountryCodeHelper {
    /**
     * Filled once by getEntries and reused afterwards; stays empty until a call supplies a
     * non-null Context.
     */
    private static List entries = new ArrayList();

    /**
     * Entries are ordered by numeric code, largest first, so "+1264..." hits "+1264" before "+1".
     * If nothing matches, the first entry's name is returned; an empty list throws.
     */
    public static String getCountryName(Context context, String str) {
        List entries = getEntries(context);
        for (int i = 0; i < entries.size(); i++) {
            String str2 = (String) entries.get(i);
            String[] split = str2.split("#");
            String str3 = split[3];
            String str4 = split[0];
            String str5 = split[2];
            if (!TextUtils.isEmpty(str3) && str.startsWith(str3)) {
                return str5;
            }
        }
        return ((String) entries.get(0)).split("#")[2];
    }

    /**
     * Uses the same prefix matching and fallback as getCountryName, but returns the flag field.
     */
    public static String getFlagUnicode(Context context, String str) {
        List entries = getEntries(context);
        for (int i = 0; i < entries.size(); i++) {
            String str2 = (String) entries.get(i);
            String[] split = str2.split("#");
            String str3 = split[3];
            String str4 = split[0];
            String str5 = split[2];
            if (!TextUtils.isEmpty(str3) && str.startsWith(str3)) {
                return str4;
            }
        }
        return ((String) entries.get(0)).split("#")[0];
    }

    /**
     * Keeps only decimal digits, e.g. "+1 (555) 010" gives "1555010". Null input returns null.
     */
    public static String extractDigits(String str) {
        if (str == null) {
            return null;
        }
        int length = str.length();
        StringBuilder stringBuilder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int digit = Character.digit(str.charAt(i), 10);
            if (digit != -1) {
                stringBuilder.append(digit);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * A null Context with an empty cache returns the empty list without caching it, so a later
     * call can still load.
     */
    public static List getEntries(Context context) {
        if (entries.size() > 0) {
            return entries;
        }
        if (context == null) {
            return entries;
        }
        // Arrays.asList is fixed-size but can be sorted in place.
        List asList = Arrays.asList(CommonTools.getCountryCodes(context));
        entries = asList;
        try {
            // Sorted by dialing code, largest first; among equal codes 7 and 44 the names go in
            // reverse order, so Russia and the United Kingdom come first.
            Collections.sort(asList, new Comparator() {
                public int compareEntries(String str, String str2) {
                    String[] split = str.split("#");
                    String[] split2 = str2.split("#");
                    str = split[3];
                    str2 = split2[3];
                    str = str.replace("+", "");
                    str2 = str2.replace("+", "");
                    // Every code must parse as an int once '+' is removed. A failure aborts the
                    // sort silently and leaves the order unspecified.
                    int parseInt = Integer.parseInt(str);
                    int parseInt2 = Integer.parseInt(str2);
                    if (parseInt > parseInt2) {
                        return -1;
                    } else if (parseInt == parseInt2) {
                        if (parseInt == 7 || parseInt == 44) {
                            return split2[2].compareTo(split[2]);
                        }
                        return 0;
                    } else {
                        return 1;
                    }
                }

                @Override
                public int compare(Object obj, Object obj2) {
                    return compareEntries((String) obj, (String) obj2);
                }
            });
        } catch (Exception unused) {
        }
        return entries;
    }

    /**
     * Returns true if str starts with any known dialing code. Null or empty str returns false.
     */
    public static boolean hasCountryPrefix(Context context, String str) {
        for (String str2 : (List<String>) getEntries(context)) {
            String[] split = str2.split("#");
            String str3 = split[3];
            String str4 = split[0];
            String str5 = split[2];
            if (!(TextUtils.isEmpty(str3) || TextUtils.isEmpty(str))) {
                if (str.startsWith(str3)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example with code "+44": "+44 20 7946" becomes digits "+44207946", giving code "+44" and
     * number "207946". A null Context or input with no digits yields an empty DigitEntry.
     */
    public static DigitEntry parseDigitEntry(Context context, String str) {
        DigitEntry digitEntry = new DigitEntry();
        if (context != null) {
            String extractDigits = extractDigits(PhoneNumberHelper.replaceZeroPrefixWithPlus(str));
            if (!TextUtils.isEmpty(extractDigits)) {
                // The '+' is restored so the digits can match codes stored with a leading '+'.
                extractDigits = "+" + extractDigits;
                Iterator it = getEntries(context).iterator();
                while (it.hasNext()) {
                    str = (String) it.next();
                    String[] split = str.split("#");
                    String str2 = split[3];
                    str = split[0];
                    String str3 = split[2];
                    if (!(TextUtils.isEmpty(str2) || extractDigits.startsWith(str2) == false)) {
                        digitEntry.setCode(str2);
                        digitEntry.setNumber(extractDigits.substring(str2.length(), extractDigits.length()));
                        digitEntry.setFlagUnicode(str);
                        digitEntry.setCountryName(str3);
                        return digitEntry;
                    }
                }
                // No code matched: the number is all digits, and code, flag and name stay unset.
                digitEntry.setNumber(extractDigits.substring(1, extractDigits.length()));
            }
        }
        return digitEntry;
    }
}

/*
 * Looks up country data by dialing-code prefix, using a list of '#'-separated entries that
 * getEntries loads once, sorts and caches in a static field. getCountryName, getFlagUnicode,
 * hasCountryPrefix and parseDigitEntry each scan that list in order and take the first entry whose
 * code field starts the number, so the sort order decides which country wins. Codes sort
 * numerically largest first, so a longer code such as 1264 is tried before its prefix 1.
 */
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
     * Shared cache; once it is non-empty it is returned as is and never reloaded.
     */
    private static List entries = new ArrayList();

    /**
     * The number must carry the same prefix form as the stored code, since startsWith compares it
     * exactly as given.
     */
    public static String getCountryName(Context context, String number) {
        List entries = getEntries(context);
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.get(i);
            String[] split = entry.split("#");
            String code = split[3];
            String name = split[2];
            if (!TextUtils.isEmpty(code) && number.startsWith(code)) {
                return name;
            }
        }
        // With no match the first sorted entry is used; with an empty list get(0) throws.
        return ((String) entries.get(0)).split("#")[2];
    }

    public static String getFlagUnicode(Context context, String number) {
        List entries = getEntries(context);
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.get(i);
            String[] split = entry.split("#");
            String code = split[3];
            String flag = split[0];
            if (!TextUtils.isEmpty(code) && number.startsWith(code)) {
                return flag;
            }
        }
        return ((String) entries.get(0)).split("#")[0];
    }

    /**
     * Keeps only characters that Character.digit accepts in base 10, so "+1 (555) 01" gives
     * "155501"; digits from other scripts come out as ASCII digits.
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

    public static List getEntries(Context context) {
        if (entries.size() > 0) {
            return entries;
        }
        // Without a context nothing is loaded and the current, possibly empty, list is returned,
        // so a later call with a context can still load it.
        if (context == null) {
            return entries;
        }
        List loadedEntries = Arrays.asList(CommonTools.getCountryCodes(context));
        // The cache is set before sorting, so it stays populated even if the sort throws.
        entries = loadedEntries;
        try {
            // Sorted by dialing code, largest first; among equal codes 7 and 44 the names go in
            // reverse order, so Russia and the United Kingdom come first.
            Collections.sort(loadedEntries, new Comparator() {
                public int compareEntries(String first, String second) {
                    String[] firstFields = first.split("#");
                    String[] secondFields = second.split("#");
                    first = firstFields[3];
                    second = secondFields[3];
                    first = first.replace("+", "");
                    second = second.replace("+", "");
                    // The plus sign is stripped only for parsing; a code that is not numeric
                    // throws NumberFormatException, which the surrounding catch swallows.
                    int firstCode = Integer.parseInt(first);
                    int secondCode = Integer.parseInt(second);
                    if (firstCode > secondCode) {
                        return -1;
                    } else if (firstCode == secondCode) {
                        if (firstCode == 7 || firstCode == 44) {
                            return secondFields[2].compareTo(firstFields[2]);
                        }
                        // Collections.sort is stable, so other entries with equal codes keep their
                        // loaded order.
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
     * Returns true if number starts with any known dialing code. Null or empty number returns false.
     */
    public static boolean hasCountryPrefix(Context context, String number) {
        for (String entry : (List<String>) getEntries(context)) {
            String[] split = entry.split("#");
            String code = split[3];
            if (!(TextUtils.isEmpty(code) || TextUtils.isEmpty(number))) {
                if (number.startsWith(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static DigitEntry parseDigitEntry(Context context, String number) {
        DigitEntry digitEntry = new DigitEntry();
        // A null context gives back an empty DigitEntry.
        if (context != null) {
            String digits = extractDigits(PhoneNumberHelper.replaceZeroPrefixWithPlus(number));
            if (!TextUtils.isEmpty(digits)) {
                // The plus lets the digits match codes stored with a leading plus: digits "44207"
                // become "+44207", a code "+44" matches, and "207" is left as the number.
                digits = "+" + digits;
                Iterator it = getEntries(context).iterator();
                while (it.hasNext()) {
                    String entry = (String) it.next();
                    String[] split = entry.split("#");
                    String code = split[3];
                    String flag = split[0];
                    String name = split[2];
                    if (!(TextUtils.isEmpty(code) || digits.startsWith(code) == false)) {
                        digitEntry.setCode(code);
                        digitEntry.setNumber(digits.substring(code.length(), digits.length()));
                        digitEntry.setFlagUnicode(flag);
                        digitEntry.setCountryName(name);
                        return digitEntry;
                    }
                }
                // When no code matched, only the number is set, without its plus, and code, flag
                // and name stay unset.
                digitEntry.setNumber(digits.substring(1, digits.length()));
            }
        }
        return digitEntry;
    }
}

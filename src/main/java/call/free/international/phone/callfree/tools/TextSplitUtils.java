/*
 * Splits strings whose parts are separated by "|" and turns comma-separated hexadecimal code
 * points into text. Invalid hex makes Integer.parseInt throw NumberFormatException, and no method
 * here catches it.
 */
package call.free.international.phone.callfree.tools;

import android.text.TextUtils;

public abstract class TextSplitUtils {

    public static String getDisplayPart(String visual) {
        // Limit -1 keeps trailing empty parts: "a|" gives ["a", ""] and so returns "a", "a|b|c"
        // returns "b", and text without "|" comes back whole.
        String[] parts = visual.split("\\|", -1);
        if (parts.length <= 1) {
            return visual;
        } else {
            return TextUtils.isEmpty(parts[1]) ? parts[0] : parts[1];
        }
    }

    public static String getFirstPart(String visual) {
        String[] parts = visual.split("\\|", -1);
        if (parts.length <= 1) {
            return visual;
        } else {
            return parts[0];
        }
    }

    public static int parseHexCode(String visual) {
        String visualPart = getDisplayPart(visual);
        // 44 is the character ','. A single value such as "1F600" parses to 128512, while any
        // comma list returns -4 instead.
        int position = visualPart.indexOf(44);
        if (position < 0) {
            return Integer.parseInt(visualPart, 16);
        } else {
            return -4;
        }
    }

    public static String decodeCodePoints(String visual) {
        // Reads the first part, unlike parseHexCode and decodeCodePointsOrNull, which read the
        // second. Example: "41,42|x" gives code points 0x41 and 0x42, so "AB".
        String hexCode = getFirstPart(visual);
        StringBuilder unicodeBuilder = new StringBuilder();
        String[] hexCodes = hexCode.split(",");

        for (String code : hexCodes) {
            unicodeBuilder.appendCodePoint(Integer.parseInt(code, 16));
        }

        return unicodeBuilder.toString();
    }

    public static String decodeCodePointsOrNull(String visual) {
        String visualPart = getDisplayPart(visual);
        // A single code point yields null here; only comma lists are decoded.
        int position = visualPart.indexOf(44);
        if (position < 0) {
            return null;
        } else {
            StringBuilder unicodeBuilder = new StringBuilder();
            String[] hexCodes = visualPart.split(",");

            for (String code : hexCodes) {
                unicodeBuilder.appendCodePoint(Integer.parseInt(code, 16));
            }

            return unicodeBuilder.toString();
        }
    }
}

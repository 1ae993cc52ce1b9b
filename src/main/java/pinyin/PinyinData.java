package pinyin;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pinyin tables that Pinyin reads: names holds each toneless upper-case syllable once (entry 0
 * is the empty "no pinyin" code), and codes holds one 9-bit index into names per hanzi from
 * U+4E00 to U+9FA5 (the first reading of that character). They are built once from the pinyin4j
 * dictionary and split into PinyinTableA, B and C as 8-bit values plus a bitmap of ninth bits.
 */
final class PinyinData {

    static final byte[] bitMasks = {1, 2, 4, 8, 16, 32, 64, (byte) 0x80};

    static final String[] names;

    private static final int[] codes = new int[0x9FA5 - 0x4E00 + 1];

    static {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        List<String> list = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        list.add("");
        for (int i = 0; i < codes.length; i++) {
            String[] readings = null;
            try {
                readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray((char) (0x4E00 + i), format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // The format above is a valid combination.
            }
            if (readings == null || readings.length == 0) {
                continue;
            }
            Integer code = index.get(readings[0]);
            if (code == null) {
                code = list.size();
                list.add(readings[0]);
                index.put(readings[0], code);
            }
            codes[i] = code;
        }
        names = list.toArray(new String[0]);
    }

    private PinyinData() {
    }

    /** Low eight bits of the codes from start on, count of them. */
    static byte[] values(int start, int count) {
        byte[] values = new byte[count];
        for (int i = 0; i < count; i++) {
            values[i] = (byte) codes[start + i];
        }
        return values;
    }

    /** Ninth bits of the same codes, eight to a byte, read with bitMasks. */
    static byte[] bitmap(int start, int count) {
        byte[] bitmap = new byte[(count + 7) / 8];
        for (int i = 0; i < count; i++) {
            if ((codes[start + i] & 0x100) != 0) {
                bitmap[i / 8] |= bitMasks[i % 8];
            }
        }
        return bitmap;
    }

    /** Number of codes from start on, at most max. */
    static int count(int start, int max) {
        return Math.min(max, codes.length - start);
    }
}

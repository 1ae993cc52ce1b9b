package pinyin;

/**
 * Pinyin codes of the 7000 hanzi from U+4E00 + 0 on (see PinyinData).
 */
final class PinyinTableA {

    static final byte[] values = PinyinData.values(0, PinyinData.count(0, 7000));

    static final byte[] bitmap = PinyinData.bitmap(0, PinyinData.count(0, 7000));

    private PinyinTableA() {
    }
}

package pinyin;

/**
 * Pinyin codes of the 7000 hanzi from U+4E00 + 7000 on (see PinyinData).
 */
final class PinyinTableB {

    static final byte[] values = PinyinData.values(7000, PinyinData.count(7000, 7000));

    static final byte[] bitmap = PinyinData.bitmap(7000, PinyinData.count(7000, 7000));

    private PinyinTableB() {
    }
}

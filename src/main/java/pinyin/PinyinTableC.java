package pinyin;

/**
 * Pinyin codes of the hanzi from U+4E00 + 14000 up to U+9FA5 (see PinyinData).
 */
final class PinyinTableC {

    static final byte[] values = PinyinData.values(14000, PinyinData.count(14000, 7000));

    static final byte[] bitmap = PinyinData.bitmap(14000, PinyinData.count(14000, 7000));

    private PinyinTableC() {
    }
}

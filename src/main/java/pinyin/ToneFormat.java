package pinyin;

/**
 * How tones are written in a pinyin conversion. Only toneless upper-case pinyin is produced, so
 * callers pass null.
 */
final class ToneFormat {

    private ToneFormat() {
    }
}

package lexicon;

/**
 * Output format of a pinyin conversion. Only toneless upper-case pinyin is produced, so callers
 * pass null.
 */
public final class PinyinFormat {

    private PinyinFormat() {
    }
}

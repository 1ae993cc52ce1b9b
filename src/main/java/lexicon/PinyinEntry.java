package lexicon;

/**
 * One dictionary entry: a word and its pinyin. No dictionary is loaded, so no entry is made.
 */
public final class PinyinEntry {

    private PinyinEntry() {
    }
}

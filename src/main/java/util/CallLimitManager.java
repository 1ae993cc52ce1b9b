package util;

import android.text.Editable;

/**
 * Edits at the end of an editor's text (EmojiconEditText): builder holds a copy of that text.
 */
public final class CallLimitManager {

    private CallLimitManager() {
    }

    /**
     * Removes count chars that end tail chars before the end of the text; fewer when the text is
     * shorter.
     */
    public static void deleteCodePoints(Editable text, StringBuilder builder, int count, int tail) {
        int end = Math.max(0, builder.length() - tail);
        int start = Math.max(0, end - count);
        if (end > start) {
            text.delete(start, end);
        }
    }

    /**
     * Appends the sequence times times at the end of the text.
     */
    public static void insertSequence(Editable text, StringBuilder builder, CharSequence sequence, int times) {
        for (int i = 0; i < times; i++) {
            text.append(sequence);
        }
    }
}

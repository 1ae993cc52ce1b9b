/*
 * An EditText that keeps emoji image spans in step with its text: each text change runs
 * refreshEmojis, which hands the whole editable to EmojiconSpanner.emojify with the current size
 * and style. Construction reads the icon size from the Emojicon styleable, then sets the text
 * again so the first pass uses that size. backspace and insertEmojicon pass the editable and a
 * StringBuilder copy of its text to CallLimitManager, and the resulting edits come back through
 * onTextChanged.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import call.free.international.phone.call.R;
import util.CallLimitManager;

public class EmojiconEditText extends EditText {
    protected int emojiconSize;
    /**
     * Style 2 makes EmojiconSpanner return without adding spans, so images appear only after
     * setmEmojiStyle picks another value.
     */
    protected int emojiStyle = 2;

    private int emojiLength = -1;
    private int emojiStart = -1;

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        // Index 0 of the Emojicon styleable is the icon size; without it the size falls back to
        // the current text size.
        emojiconSize = (int) a.getDimension(0, getTextSize());
        emojiStyle = 2;
        a.recycle();
        // Setting the text again fires onTextChanged, so spans are rebuilt with the size just
        // read.
        setText(getText());
        readEmojiAttributes(attrs);
    }

    private void refreshEmojis() {
        EmojiconSpanner.emojify(getContext(), getText(), emojiconSize, emojiStyle);
    }

    public void backspace() {
        int deleteCount = 1;
        // Two chars go when the last code point is a surrogate pair; for example, "a😀" has length
        // 3 and its last code point takes both final chars. Empty text gives -1, which is not
        // supplementary, so the count stays 1.
        if (Character.isSupplementaryCodePoint(getCodePointBeforeCursor())) {
            deleteCount = 2;
        }
        StringBuilder builder = new StringBuilder().append(getText());
        CallLimitManager.deleteCodePoints(getEditableText(), builder, deleteCount, 0);
    }

    public void insertEmojicon(CharSequence emojicon) {
        StringBuilder builder = new StringBuilder().append(getText());
        CallLimitManager.insertSequence(getEditableText(), builder, emojicon, 1);
    }

    /**
     * read emojicon specific attributes
     */
    public void readEmojiAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.EmojiconTextRange);
            emojiLength = ta.getInt(0, -1);
            emojiStart = ta.getInt(1, -1);
            ta.recycle();
        }
    }

    public int getCodePointBeforeCursor() {
        CharSequence text = getText();

        if (text.length() < 1)
            return -1;

        // Reads at the end of the text, not at the selection.
        return Character.codePointBefore(text, text.length());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * listen for text changes so we can apply any emoji updates
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        refreshEmojis();
    }

    /**
     * update the emoji size
     */
    public void setEmojiconSize(int size) {
        this.emojiconSize = size;
        refreshEmojis();
    }

    /**
     * Stores the style without refreshing; it takes effect on the next text change or
     * setEmojiconSize call.
     */
    public void setmEmojiStyle(int mEmojiStyle) {
        this.emojiStyle = mEmojiStyle;
    }
}

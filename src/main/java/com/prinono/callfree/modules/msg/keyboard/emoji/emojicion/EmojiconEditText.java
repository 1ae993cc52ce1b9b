/*
 * EditText that keeps emoji rendering in step with its text. Every text change calls
 * refreshEmojis, which passes the text, emojiconSize and emojiStyle to EmojiProcessor.addEmojis.
 * appendText and deleteBeforeCursor edit the editable through EmojiSpanner, and the "cursor" they
 * use is the end of the text, not the selection.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji.emojicion;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.prinono.callfree.R;
import com.prinono.callfree.external.views.EmojiconHost;
import com.prinono.callfree.modules.common.text.EmojiSpanner;

public class EmojiconEditText extends EditText implements EmojiconHost {
    private int fontStyle = -1;
    private int fontWeight = -1;

    protected int emojiconSize;
    protected int emojiStyle = 2;

    public EmojiconEditText(Context context) {
        super(context);
        // Without attributes, the emoji size falls back to the text size.
        emojiconSize = (int) getTextSize();
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);

        emojiconSize = (int) a.getDimension(0, getTextSize());

        emojiStyle = 2;

        a.recycle();

        // Setting the text again triggers onTextChanged, so the attribute-based emoji size applies
        // to the initial text.
        setText(getText());
        readFontAttributes(attrs);
    }

    public void appendText(CharSequence append) {
        StringBuilder builder = new StringBuilder().append(getText());
        EmojiSpanner.appendText(getEditableText(), builder, append, 1);
    }

    public int getCodePointBeforeCursor() {
        if (getText().length() < 1) {
            return -1;
        } else {
            // Reads the code point that ends the text, joining a trailing surrogate pair into one
            // value.
            return Character.codePointBefore(getText(), getText().length());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (-1 != fontStyle) {
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        refreshEmojis();
    }

    public void setEmojiconSize(int size) {
        emojiconSize = size;
        refreshEmojis();
    }

    /**
     * Only stored; it takes effect on the next text change.
     */
    public void setmEmojiStyle(int style) {
        this.emojiStyle = style;
    }

    public void deleteBeforeCursor() {
        int codePoint = getCodePointBeforeCursor();
        int length = 1;
        // U+1F600 is stored as a surrogate pair, so 2 chars are deleted. A BMP char, or the -1
        // returned for empty text, deletes 1.
        if (Character.isSupplementaryCodePoint(codePoint)) {
            length = 2;
        }

        StringBuilder builder = new StringBuilder().append(getText());
        EmojiSpanner.deleteText(getEditableText(), builder, length, 0);
    }

    private void refreshEmojis() {
        EmojiProcessor.addEmojis(getContext(), getText(), emojiconSize, emojiStyle);
    }

    public void readFontAttributes(AttributeSet attrs) {
        if (null != attrs) {

            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextFontView);

            fontStyle = a.getInt(0, -1);

            fontWeight = a.getInt(1, -1);

            a.recycle();
        }
    }
}

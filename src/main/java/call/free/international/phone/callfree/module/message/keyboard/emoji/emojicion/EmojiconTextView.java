/*
 * A TextView that runs all text set on it through EmojiconSpanner.emojifyRange over the full text,
 * using the size read from the Emojicon styleable and the current style. Construction reads the
 * attributes, then sets the text again so the first emojify pass uses that size. onMeasure,
 * setGravity and setText each catch index errors from the framework and retry once with a copy of
 * the text. When the text holds more than one StyleSpan, that copy drops the first one.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import call.free.international.phone.call.R;

public class EmojiconTextView extends TextView {
    private int emojiconSize;
    /**
     * Start 0 with length -1 makes emojifyRange cover the whole text.
     */
    private int emojiStart = 0;
    private int emojiLength = -1;
    private int emojiStyle = 2;
    private int emojiAttrStart = -1;
    private int emojiAttrEnd = -1;

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // Without attributes the icon size equals the text size and the style stays 2.
        if (attrs == null)
            emojiconSize = (int) getTextSize();
        else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            emojiconSize = (int) a.getDimension(0, getTextSize());
            // Style 2 disables image spans until setmEmojiStyle is called and the text is set
            // again.
            emojiStyle = 2;
            a.recycle();
            readEmojiAttributes(attrs);
        }
        setText(getText());
    }

    public void readEmojiAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.EmojiconTextRange);
        emojiAttrStart = ta.getInt(0, -1);
        emojiAttrEnd = ta.getInt(1, -1);
        ta.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (ArrayIndexOutOfBoundsException ae) {
            // retry with a copy of the text that drops the first StyleSpan
            CharSequence text = getText();
            // Only SpannedString text gets a retry; for other text the exception ends here and
            // measuring is not repeated.
            if (text instanceof SpannedString) {
                SpannedString spannedText = (SpannedString) text;
                SpannableStringBuilder builder = new SpannableStringBuilder(spannedText);
                StyleSpan[] styleSpans = spannedText.getSpans(0, spannedText.length(), StyleSpan.class);
                // A lone StyleSpan is kept; with two or more, only the first one returned by
                // getSpans is removed.
                if (styleSpans.length > 1) {
                    builder.removeSpan(styleSpans[0]);
                }
                super.setText(builder);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

    }

    public void setEmojiconSize(int size) {
        this.emojiconSize = size;
        // The one-argument setText goes back through this class's setText override, so spans are
        // rebuilt at the new size.
        super.setText(getText());
    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (ArrayIndexOutOfBoundsException ae) {
            CharSequence text = getText();
            if (text instanceof SpannedString) {
                SpannedString spannedText = (SpannedString) text;
                SpannableStringBuilder builder = new SpannableStringBuilder(spannedText);
                StyleSpan[] styleSpans = spannedText.getSpans(0, spannedText.length(), StyleSpan.class);
                if (styleSpans.length > 1) {
                    builder.removeSpan(styleSpans[0]);
                }
                super.setText(builder);
                super.setGravity(gravity);
            }
        }

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Empty or null text skips emojify and reaches the framework as is.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            EmojiconSpanner.emojifyRange(getContext(), spannable, emojiconSize, emojiStart, emojiLength, emojiStyle);
            text = spannable;
        }
        try {
            super.setText(text, type);
        } catch (IndexOutOfBoundsException e) {
            // Unlike the measure path, any Spanned text qualifies here, including the builder made
            // above.
            if (text instanceof Spanned) {
                // work on a copy, leaving the text that failed as it was
                Spanned spannedText = (Spanned) text;
                SpannableStringBuilder builder = new SpannableStringBuilder(spannedText);
                StyleSpan[] styleSpans = spannedText.getSpans(0, spannedText.length(), StyleSpan.class);
                if (styleSpans.length > 1) {
                    builder.removeSpan(styleSpans[0]);
                }
                super.setText(builder, type);
            }
        } catch (Exception e) {
            // Any other failure is printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Takes effect only on the next setText.
     */
    public void setmEmojiStyle(int mEmojiStyle) {
        this.emojiStyle = mEmojiStyle;
    }
}

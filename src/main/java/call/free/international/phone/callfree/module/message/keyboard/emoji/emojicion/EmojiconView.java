/*
 * A TextView that shows one emoji image chosen by id. setText copies non-empty text, and
 * applyEmojiSpan covers its first code point with an EmojiconSpan for the drawable
 * EmojiDrawableLoader returns for emojiId. The id and size setters set the current text again so
 * the span is rebuilt, while setEmojiStyle only stores values for the next setText. onMeasure,
 * setGravity and setText fall back on index errors by dropping the first of several StyleSpans and
 * retrying once.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.emoji.EmojiDrawableLoader;

public class EmojiconView extends TextView {
    private int emojiconSize;
    private String emojiId = "";
    private int emojiStyle = 2;
    private boolean emojiAnimated;

    public EmojiconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    private void applyEmojiSpan(SpannableStringBuilder node) {
        // Both conditions hold by default, so an image appears only after setEmojiStyle changes
        // the style and the text is set again; setmEmojiId sets the text again itself.
        if (emojiStyle == 2 || TextUtils.isEmpty(emojiId))
            return;
        Drawable drawable = null;
        // Any loader exception is swallowed and treated like a missing drawable.
        try {
            drawable = EmojiDrawableLoader.getInstance(getContext()).getDrawable(emojiId);
        }catch (Exception e){

        }
        if (drawable != null) {
            // setText passes only non-empty text, so index 0 exists; a surrogate pair gives a
            // two-char span, and the rest of the text stays plain.
            int codePoint = Character.codePointAt(node,0);
            int charCount = Character.charCount(codePoint);
            EmojiconSpan span = new EmojiconSpan(getContext(), drawable, emojiconSize);
            node.setSpan(span, 0, charCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    private void initAttributes(AttributeSet attrs) {
        // Without attributes the icon size equals the text size and the style stays 2.
        if (attrs == null)
            emojiconSize = (int) getTextSize();
        else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            emojiconSize = (int) a.getDimension(0, getTextSize());
            emojiStyle = 2;
            a.recycle();
        }
        // Setting the text again sends it through the setText override once the size is known.
        setText(getText());
    }

    public void setEmojiStyle(int emojiStyle, boolean animated) {
        this.emojiStyle = emojiStyle;
        this.emojiAnimated = animated;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (ArrayIndexOutOfBoundsException ae) {
            // retry with a copy of the text that drops the first StyleSpan
            CharSequence text = getText();
            // Only SpannedString text is retried; otherwise the exception stops here and measuring
            // is not repeated.
            if (text instanceof SpannedString) {
                SpannedString spannedText = (SpannedString) text;
                SpannableStringBuilder builder = new SpannableStringBuilder(spannedText);
                StyleSpan[] styleSpans = spannedText.getSpans(0, spannedText.length(), StyleSpan.class);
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
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder out = new SpannableStringBuilder(text);
            applyEmojiSpan(out);
            text = out;
        }
        try {
            super.setText(text, type);
        } catch (IndexOutOfBoundsException e) {
            // Any Spanned text qualifies, including the builder built above. Non-Spanned text
            // leaves the catch with nothing set, and other exception types propagate, unlike in
            // EmojiconTextView.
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
        }
    }

    public void setmEmojiId(String mEmojiId) {
        this.emojiId = mEmojiId;
        // Setting the current text again reapplies the span for the new id.
        super.setText(getText());
    }
}

/*
 * TextView that wraps any non-empty text in a SpannableStringBuilder and lets
 * EmojiProcessor.addEmojiSpans add emoji spans before display. The spans use emojiconSize,
 * emojiMode, emojiAlignment and emojiStyle. onMeasure, setGravity and setText catch index
 * exceptions from the framework and retry once after removing one StyleSpan. setEmojiconSize sets
 * the current text again, so the spans are rebuilt at the new size.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji.emojicion;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prinono.callfree.R;
import com.prinono.callfree.external.views.EmojiconHost;

public class EmojiconTextView extends TextView implements EmojiconHost {

	private int emojiconSize;

	/**
	 * emojiMode and emojiAlignment are passed to EmojiProcessor unchanged; no setter in this class
	 * changes them.
	 */
	private int emojiMode = 0;

	private int emojiAlignment = -1;

	private int emojiStyle = 2;

	private int fontStyle = -1;

	private int fontWeight = -1;

	public EmojiconTextView(Context context) {
		super(context);
		initAttributes(null);
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}

	private void initAttributes(AttributeSet attrs) {
		if (attrs == null) {
			emojiconSize = (int) getTextSize();
		} else {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.Emojicon);

			emojiconSize = (int) a.getDimension(0,
					getTextSize());
			emojiStyle = 2;

			a.recycle();

			readFontAttributes(attrs);
		}
		// Runs the existing text through the overridden setText so that emoji spans are applied at
		// the resolved size.
		setText(getText());
	}

	public void readFontAttributes(AttributeSet attrs) {

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.TextFontView);

		fontStyle = a.getInt(0, -1);

		fontWeight = a.getInt(1, -1);

		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (-1 != fontStyle) {

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The retry happens only when the current text is a SpannedString.
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (ArrayIndexOutOfBoundsException e) {
			CharSequence text = getText();
			if (text instanceof SpannedString) {
				SpannedString ss = (SpannedString) text;
				SpannableStringBuilder ssb = new SpannableStringBuilder(ss);
				StyleSpan[] spans = ss.getSpans(0, ss.length(),
						StyleSpan.class);
				// Only the first StyleSpan is removed, and only when at least two exist.
				if (spans.length > 1) {
					ssb.removeSpan(spans[0]);
				}
				super.setText(ssb);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	public void setEmojiconSize(int size) {
		emojiconSize = size;
		// TextView.setText(CharSequence) routes to the overridden two-argument setText, so the
		// spans are recomputed with the new size.
		super.setText(getText());
	}

	@Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (ArrayIndexOutOfBoundsException e) {
            CharSequence text = getText();
            if (text instanceof SpannedString) {
                SpannedString ss = (SpannedString) text;
                SpannableStringBuilder ssb = new SpannableStringBuilder(ss);
                StyleSpan[] spans = ss.getSpans(0, ss.length(),
                        StyleSpan.class);
                if (spans.length > 1) {
                    ssb.removeSpan(spans[0]);
                }
                super.setText(ssb);
                super.setGravity(gravity);
            }
        }
    }

    @Override
	public void setText(CharSequence text, BufferType type) {
		// Null or empty text is passed through without emoji processing.
		if(!TextUtils.isEmpty(text)){
			final SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			EmojiProcessor.addEmojiSpans(getContext(), spannable, emojiconSize,
					emojiMode, emojiAlignment, emojiStyle);
			text = spannable;
		}

		try {
			super.setText(text, type);
		} catch (IndexOutOfBoundsException e) {
			if (text instanceof Spanned) {
				Spanned ss = (Spanned) text;
				SpannableStringBuilder ssb = new SpannableStringBuilder(ss);
				StyleSpan[] spans = ss.getSpans(0, ss.length(),
						StyleSpan.class);
				if (spans.length > 1) {
					ssb.removeSpan(spans[0]);
				}
				super.setText(ssb, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only stored; it applies on the next setText.
	 */
	public void setmEmojiStyle(int mStyle) {
		this.emojiStyle = mStyle;
	}

}

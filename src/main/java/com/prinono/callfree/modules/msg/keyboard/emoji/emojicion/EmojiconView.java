/*
 * TextView that renders one emoji image over the start of its text. When emojiId is non-empty and
 * emojiStyle is not 2, setText places an EmojiSpan over the first code point. The span uses the
 * drawable that EmojiDrawableProvider returns for emojiId. setmEmojiId and setEmojiconSize set the
 * current text again to rebuild the span. setmEmojiStyle only stores values, so call it before
 * those setters. Measuring, gravity changes and setText retry once after dropping one StyleSpan
 * when the framework throws an index exception.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji.emojicion;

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

import com.prinono.callfree.R;
import com.prinono.callfree.modules.msg.keyboard.emoji.EmojiDrawableProvider;

public class EmojiconView extends TextView {
	private String emojiId = "";
	private int emojiStyle = 2;
	private boolean emojiAnimated;
	private int emojiconSize;

	public EmojiconView(Context context) {
		super(context);
		initAttributes((AttributeSet) null);
	}

	public EmojiconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	public EmojiconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}

	private void initAttributes(AttributeSet attrs) {
		if (attrs == null) {
			// Without attributes, the emoji size is the current text size.
			emojiconSize = (int) getTextSize();
		} else {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.Emojicon);

			emojiconSize = (int) a.getDimension(
					0, getTextSize());
			emojiStyle = 2;

			a.recycle();

		}
		// Sends the inflated text through the overridden setText so the span is applied.
		setText(getText());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	public void setEmojiconSize(int size) {
		emojiconSize = size;
		// Goes through the overridden setText, so the span is recreated with the new size.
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
		// Empty or null text is set as is, with no span.
		if(!TextUtils.isEmpty(text)){
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			applyEmojiSpan(ssb);
			text = ssb;
		}
		
		try {
			super.setText(text, type);
		} catch (IndexOutOfBoundsException e) {
			if (text instanceof Spanned) {
				Spanned ss = (Spanned) text;
				SpannableStringBuilder ssb = new SpannableStringBuilder(ss);
				StyleSpan[] spans = ss.getSpans(0, ss.length(),
						StyleSpan.class);
				// Drops only the first StyleSpan, and only when there are at least two.
				if (spans.length > 1) {
					ssb.removeSpan(spans[0]);
				}
				super.setText(ssb, type);
			}
		}
	}

	public void setmEmojiId(String mEmojiId) {
		this.emojiId = mEmojiId;
		// Sets the current text again so the span picks up the new id.
		super.setText(getText());
	}

	public void setmEmojiStyle(int mEmojiStyle, boolean mEmojiAnimated) {
		this.emojiStyle = mEmojiStyle;
		this.emojiAnimated = mEmojiAnimated;
	}

	private void applyEmojiSpan(final SpannableStringBuilder spannable) {
		// With style 2, no span is added and the plain text is shown.
		if (emojiStyle == 2) {
			return;
		}

		if (!TextUtils.isEmpty(emojiId)) {
			Drawable drawable = null;
			// Any provider failure leaves drawable null, so no span is added.
			try {
				drawable = EmojiDrawableProvider.getInstance(getContext()).getDrawable(
						emojiId);
			} catch (Exception e) {
			}

			if (drawable != null) {
				int valueLen = 1;

				// The text is known to be non-empty here because setText checks first. "😀"
				// (U+1F600) gives valueLen 2; a BMP character gives 1.
				int codePoint = Character.codePointAt(spannable, 0);
				if (Character.isSupplementaryCodePoint(codePoint)) {
					valueLen = Character.charCount(codePoint);
				}
				EmojiSpan span = new EmojiSpan(getContext(), drawable,
						emojiconSize);
				// With INCLUSIVE_EXCLUSIVE, text inserted at index 0 joins the span and text
				// inserted after it does not.
				spannable.setSpan(span, 0, valueLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
	}
}

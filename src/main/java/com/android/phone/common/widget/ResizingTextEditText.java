package com.android.phone.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import call.free.international.phone.call.R;
import view.ViewUtils;

/**
 * An EditText that adapts its text size whenever its text or its size changes.
 * The minimum text size can be set with the 'resizing_text_min_size' attribute.
 */
public class ResizingTextEditText extends EditText {

    // Default text size comes from the app-specific theme
    private final int defaultTextSize;
    private final int minTextSize;

    public ResizingTextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read after super() has applied the XML and theme size; the (int) cast drops any
        // fraction, so 15.75px becomes 15.
        defaultTextSize = (int) getTextSize();
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ResizingText);
        // Without the attribute the minimum equals the default size, so fitting can never shrink
        // the text.
        minTextSize = (int) a.getDimension(R.styleable.ResizingText_resizing_text_min_size,
                defaultTextSize);
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refit after super so the new width is already in place.
        ViewUtils.autoSizeText(this, defaultTextSize, minTextSize);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
            final int after) {
        super.onTextChanged(text, start, before, after);
        ViewUtils.autoSizeText(this, defaultTextSize, minTextSize);
    }
}

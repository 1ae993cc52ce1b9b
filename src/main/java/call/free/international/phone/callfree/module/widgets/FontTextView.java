/*
 * Text view that reads two integer attributes from the FontTextView styleable into mEnFontType and
 * mZhFontType, each defaulting to -1. Only the constructors that take attributes read them; the
 * one-argument constructor leaves both at -1.
 */
package call.free.international.phone.callfree.module.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import call.free.international.phone.call.R;

/**
 * Customized TextView for Font
 */
public class FontTextView extends AppCompatTextView {

    private int mEnFontType = -1;

    private int mZhFontType = -1;

    public FontTextView(Context context) {
        super(context);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void updateFontTextView(AttributeSet attrs) {
        TypedArray styleAttrs = getContext().obtainStyledAttributes(attrs,
                R.styleable.FontTextView);
        // Indexes 0 and 1 are positions within the R.styleable.FontTextView array, so they follow
        // the attribute order declared there. recycle must come after the last read.
        mEnFontType = styleAttrs.getInt(0, -1);
        mZhFontType = styleAttrs.getInt(1, -1);
        styleAttrs.recycle();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateFontTextView(attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateFontTextView(attrs);
    }
}

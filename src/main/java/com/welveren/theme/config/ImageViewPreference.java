/*
 * Themes an ImageView once the shared ViewPreference visibility and background steps succeed. It
 * tints the image with a named color and then swaps in a named drawable, each looked up through
 * EmojiPackLoader in the given package. Attribute names are read once from XML in the constructor.
 * Per-attribute boolean switches let callers skip a step without clearing the stored name.
 */
package com.welveren.theme.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import call.free.international.phone.call.R;
import theme.EmojiPackLoader;

public class ImageViewPreference extends ViewPreference {
    private static final String TAG = ImageViewPreference.class.getSimpleName();

    /**
     * Refresh switches, all on by default; the setX(boolean) methods below flip these, not the
     * stored names.
     */
    private boolean mRefreshNormalImageSrc = true;
    private boolean mRefreshNormalImageColor = true;
    private boolean mRefreshPressedImageColor = true;

    private String mNormalImageSrc;
    private String mNormalImageColor;
    private String mPressedImageColor;

    public ImageViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indices 0 to 2 follow the ImageViewPreference styleable order: source, normal color,
        // pressed color. A missing attribute comes back null, which later disables that step.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewPreference, 0, 0);
        mNormalImageSrc = a.getString(0);
        mNormalImageColor = a.getString(1);
        mPressedImageColor = a.getString(2);
        a.recycle();
    }

    public String getNormalImageSrc() {
        return mNormalImageSrc;
    }

    public String getNormalImageColor() {
        return mNormalImageColor;
    }

    public String getPressedImageColor() {
        return mPressedImageColor;
    }

    public void setNormalImageSrc(boolean refreshNormalImageSrc) {
        mRefreshNormalImageSrc = refreshNormalImageSrc;
    }

    public void setNormalImageColor(boolean refreshNormalImageColor) {
        mRefreshNormalImageColor = refreshNormalImageColor;
    }

    public void setPressedImageColor(boolean refreshPressedImageColor) {
        mRefreshPressedImageColor = refreshPressedImageColor;
    }

    @Override
    public boolean updateView(Object view, String packagename) {
        // A false result means the target is not a View or the shown flag hid it with GONE;
        // nothing here runs then.
        boolean commonHandled = super.updateView(view, packagename);
        if (!commonHandled) {
            return false;
        }
        if (view instanceof ImageView) {
            ImageView v = (ImageView) view;
            if (mRefreshNormalImageColor && getNormalImageColor() != null) {
                int color = EmojiPackLoader.getColor(mContext, packagename, getNormalImageColor());
                // A color of 0 is treated as no result, so the existing filter stays.
                if (color != 0) {
                    v.setColorFilter(color);
                }
            }

            if (mRefreshNormalImageSrc && getNormalImageSrc() != null) {
                Drawable drawable = EmojiPackLoader.getDrawable(mContext, packagename, getNormalImageSrc());
                if (drawable != null) {
                    v.setImageDrawable(drawable);
                }
            }
        }
        return true;
    }

}

/*
 * Themes a TextView on top of the shared ViewPreference steps. It sets text color, text size and
 * link color from named resources, then sets all four compound drawables. Each value name is read
 * once from XML, and a matching boolean switch lets callers skip that step while keeping the name.
 * Lookups go through EmojiPackLoader with the package passed to updateView. A step runs only when
 * its name is non-null and its switch is on.
 */
package com.welveren.theme.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import call.free.international.phone.call.R;
import theme.EmojiPackLoader;

public class TextViewPreference extends ViewPreference {
    private static final String TAG = TextViewPreference.class.getSimpleName();

    private String mTextSize;
    private String mTextFont;
    private String mTextColor;
    private String mTextLinkColor;
    private String mLeftDrawable;
    private String mTopDrawable;
    private String mRightDrawable;
    private String mBottomDrawable;

    /**
     * Starting value for every compound-drawable side in setTextViewDrawable; it is assigned
     * nowhere else in this class, so it stays null.
     */
    private Drawable mDefaultDrawable = null;

    /**
     * Refresh switches, all on by default; the setX(boolean) methods flip these rather than the
     * names.
     */
    private boolean mRefreshTextSize = true;
    private boolean mRefreshTextFont = true;
    private boolean mRefreshTextColor = true;
    private boolean mRefreshTextLinkColor = true;
    private boolean mRefreshLeftDrawable = true;
    private boolean mRefreshTopDrawable = true;
    private boolean mRefreshRightDrawable = true;
    private boolean mRefreshBottomDrawable = true;
    private boolean mRefreshDefaultDrawable = true;

    public TextViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indices 0 to 7 follow the TextViewPreference styleable: size, font, color, link color,
        // then left, top, right, bottom drawables.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPreference, 0, 0);
        mTextSize = a.getString(0);
        mTextFont = a.getString(1);
        mTextColor = a.getString(2);
        mTextLinkColor = a.getString(3);
        mLeftDrawable = a.getString(4);
        mTopDrawable = a.getString(5);
        mRightDrawable = a.getString(6);
        mBottomDrawable = a.getString(7);
        a.recycle();
    }

    public String getTextSize() {
        return mTextSize;
    }

    public String getTextFont() {
        return mTextFont;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public String getTextLinkColor() {
        return mTextLinkColor;
    }

    public String getLeftDrawable() {
        return mLeftDrawable;
    }

    public String getTopDrawable() {
        return mTopDrawable;
    }

    public String getRightDrawable() {
        return mRightDrawable;
    }

    public String getBottomDrawable() {
        return mBottomDrawable;
    }

    public void setTextSize(boolean refreshTextSize) {
        mRefreshTextSize = refreshTextSize;
    }

    public void setTextFont(boolean refreshTextFont) {
        mRefreshTextFont = refreshTextFont;
    }

    public void setTextColor(boolean refreshTextColor) {
        mRefreshTextColor = refreshTextColor;
    }

    public void setTextLinkColor(boolean refreshTextLinkColor) {
        mRefreshTextLinkColor = refreshTextLinkColor;
    }

    public void setLeftDrawable(boolean refreshLeftDrawable) {
        mRefreshLeftDrawable = refreshLeftDrawable;
    }

    public void setTopDrawable(boolean refreshTopDrawable) {
        mRefreshTopDrawable = refreshTopDrawable;
    }

    public void setRightDrawable(boolean refreshRightDrawable) {
        mRefreshRightDrawable = refreshRightDrawable;
    }

    public void setBottomDrawable(boolean refreshBottomDrawable) {
        mRefreshBottomDrawable = refreshBottomDrawable;
    }

    public void setDefaultDrawable(boolean refreshDefaultDrawable) {
        mRefreshDefaultDrawable = refreshDefaultDrawable;
    }

    @Override
    public boolean updateView(Object view, String packagename) {
        // A false result means the target is not a View or the base hid it with GONE, so no text
        // styling is done.
        boolean commonHandled = super.updateView(view, packagename);
        if (!commonHandled) {
            return false;
        }

        if (view instanceof TextView) {
            TextView v = (TextView) view;
            if (getTextColor() != null && mRefreshTextColor) {
                int color = EmojiPackLoader.getColor(mContext, packagename, getTextColor());
                // 0 counts as no color, so the current text color is kept.
                if (color != 0) {
                    v.setTextColor(color);
                }
            }

            if (getTextSize() != null && mRefreshTextSize) {
                float pixelsize = EmojiPackLoader.getDimen(mContext, packagename, getTextSize());
                // Only positive values are applied; a result of 0 or less leaves the size
                // unchanged.
                if (pixelsize > 0) {
                    v.setTextSize(pixelsize);
                }
            }

            if (getTextLinkColor() != null && mRefreshTextLinkColor) {
                int color = EmojiPackLoader.getColor(mContext, packagename, getTextLinkColor());
                if (color != 0) {
                    v.setLinkTextColor(color);
                }
            }
            // Runs after the text steps, even when none of them applied.
            setTextViewDrawable(v, packagename);
        }

        return true;
    }

    /**
     * Builds all four sides and then sets them in one call, so any side without a name, or with
     * its switch off, gets mDefaultDrawable and replaces what the view had there. Example: with
     * only a left name set, left is the loaded drawable and top, right and bottom are null, which
     * clears any earlier top icon.
     */
    private void setTextViewDrawable(TextView v, String packagename) {
        Drawable leftDrawable = mDefaultDrawable;
        Drawable topDrawable = mDefaultDrawable;
        Drawable rightDrawable = mDefaultDrawable;
        Drawable bottomDrawable = mDefaultDrawable;

        if (getLeftDrawable() != null && mRefreshLeftDrawable) {
            leftDrawable = EmojiPackLoader.getDrawableWithMinSize(mContext, packagename, getLeftDrawable());
        }
        if (getTopDrawable() != null && mRefreshTopDrawable) {
            topDrawable = EmojiPackLoader.getDrawableWithMinSize(mContext, packagename, getTopDrawable());
        }
        if (getRightDrawable() != null && mRefreshRightDrawable) {
            rightDrawable = EmojiPackLoader.getDrawableWithMinSize(mContext, packagename, getRightDrawable());
        }
        if (getBottomDrawable() != null && mRefreshBottomDrawable) {
            bottomDrawable = EmojiPackLoader.getDrawableWithMinSize(mContext, packagename, getBottomDrawable());
        }
        // setCompoundDrawables uses each drawable's existing bounds and does not set them, so a
        // drawable returned without bounds draws nothing.
        v.setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
    }

}

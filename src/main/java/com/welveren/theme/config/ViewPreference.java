/*
 * Applies theme values to any Android View. A named boolean decides visibility, a named color can
 * tint the existing background, and either a color pair or a drawable pair becomes a new
 * pressed-aware background. Values are looked up by name through EmojiPackLoader, and updateView's
 * true/false result tells subclasses whether to continue. getDrawable builds the state-based
 * backgrounds, and getButtonColor builds a six-color ColorStateList.
 */
package com.welveren.theme.config;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import call.free.international.phone.call.R;
import theme.EmojiPackLoader;

public class ViewPreference extends MessagePreference {
    private static final String TAG = ViewPreference.class.getSimpleName();

    private String mImageBgColor, mNormalBG, mPressedBG, mNormalColor, mPressedColor, mShown;

    // One refresh switch per attribute, all enabled by default
    private boolean mRefreshImageBgColor = true, mRefreshNormalBG = true, mRefreshPressedBG = true, mRefreshNormalColor = true,
            mRefreshPressedColor = true, mRefreshShown = true;

    public ViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Indices 0 to 5 follow the ViewPreference styleable: image background color, normal and
        // pressed background, normal and pressed color, shown.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPreference, 0, 0);
        mImageBgColor = a.getString(0);
        mNormalBG = a.getString(1);
        mPressedBG = a.getString(2);
        mNormalColor = a.getString(3);
        mPressedColor = a.getString(4);
        mShown = a.getString(5);
        a.recycle();
    }

    public String getImageBGColor() {
        return mImageBgColor;
    }

    public String getNormalBG() {
        return mNormalBG;
    }

    public String getPressedBG() {
        return mPressedBG;
    }

    public String getNormalColor() {
        return mNormalColor;
    }

    public String getPressedColor() {
        return mPressedColor;
    }

    public String getShown() {
        return mShown;
    }

    public void setImageBGColor(boolean refreshImageBgColor) {
        mRefreshImageBgColor = refreshImageBgColor;
    }

    public void setNormalBG(boolean refreshNormalBG) {
        mRefreshNormalBG = refreshNormalBG;
    }

    public void setPressedBG(boolean refreshPressedBG) {
        mRefreshPressedBG = refreshPressedBG;
    }

    public void setNormalColor(boolean refreshNormalColor) {
        mRefreshNormalColor = refreshNormalColor;
    }

    public void setPressedColor(boolean refreshPressedColor) {
        mRefreshPressedColor = refreshPressedColor;
    }

    public void setShown(boolean refreshShown) {
        mRefreshShown = refreshShown;
    }

    @Override
    public boolean updateView(Object view, String packagename) {
        if (view instanceof View) {
            View v = (View) view;
            // A false shown value hides the view with GONE and returns false before any background
            // work, which also stops subclass updates.
            if (mRefreshShown && getShown() != null) {
                boolean result = EmojiPackLoader.getBoolean(mContext, packagename, getShown());
                if (result) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                    return false;
                }
            }

            // Tints the existing background rather than replacing it
            if (mRefreshImageBgColor && !TextUtils.isEmpty(getImageBGColor()) && v.getBackground() != null) {
                // The looked-up color is applied with SRC_IN, which keeps the background's shape
                // and alpha and replaces its colors.
                int color = EmojiPackLoader.getColor(mContext, packagename, getImageBGColor());
                v.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            // The color path wins: when a normal color is named and enabled, the drawable branch
            // below is skipped, even if a normal background is also named.
            if (mRefreshNormalColor && getNormalColor() != null) {
                // Starts transparent; if the lookup gives 0 it stays transparent rather than being
                // skipped, so the background is still replaced.
                ColorDrawable normalBG = new ColorDrawable();
                int color = EmojiPackLoader.getColor(mContext, packagename, getNormalColor());
                if (color != 0) {
                    normalBG.setColor(color);
                }
                ColorDrawable pressedBG = null;
                if (mRefreshPressedColor && getPressedColor() != null) {
                    pressedBG = new ColorDrawable();
                    pressedBG.setColor(EmojiPackLoader.getColor(mContext, packagename, getPressedColor()));
                }
                // The pressed color is only used when a normal color exists; a null pressedBG
                // makes getDrawable return normalBG alone.
                v.setBackground(getDrawable(normalBG, pressedBG));
            } else if (mRefreshNormalBG && getNormalBG() != null) {
                // If the normal drawable lookup gives null, getDrawable returns null and the
                // current background is kept; with the pressed switch off, the normal drawable is
                // used alone.
                Drawable normalBG = getDrawable(EmojiPackLoader.getDrawable(mContext, packagename, getNormalBG()),
                        mRefreshPressedBG ? EmojiPackLoader.getDrawable(mContext, packagename, getPressedBG()) : null);
                if (normalBG != null) {
                    v.setBackground(normalBG);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * ColorStateList takes the first state set that matches, so order is priority and the empty
     * last set makes dFocus the fallback. Example: a focused but disabled view fails sets 0 to 2,
     * which each need enabled, and gets focused.
     */
    public ColorStateList getButtonColor(int pressed, int enabledFocused, int enabled, int focused, int windowFocused,
            int dFocus) {
        int[] colors = new int[] { pressed, enabledFocused, enabled, focused, windowFocused, dFocus };
        int[][] states = new int[6][];
        states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
        states[1] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
        states[2] = new int[] { android.R.attr.state_enabled };
        states[3] = new int[] { android.R.attr.state_focused };
        states[4] = new int[] { android.R.attr.state_window_focused };
        states[5] = new int[] {};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        return colorStateList;
    }

    /**
     * Returns null for a null normal, normal itself when pressed is null, and otherwise a
     * StateListDrawable. That drawable picks its first matching entry, so each pressed entry
     * precedes its unpressed form. Example: state {checkable, pressed} fails the single, active
     * and checked entries and matches checkable+pressed, giving pressed.
     */
    public Drawable getDrawable(Drawable normal, Drawable pressed) {
        Drawable result = normal;
        StateListDrawable bg = null;
        if (normal != null) {
            if (pressed != null) {
                bg = new StateListDrawable();
                bg.addState(new int[] { android.R.attr.state_single, android.R.attr.state_pressed }, pressed);
                bg.addState(new int[] { android.R.attr.state_single }, normal);
                bg.addState(new int[] { android.R.attr.state_active, android.R.attr.state_pressed }, pressed);
                bg.addState(new int[] { android.R.attr.state_active }, normal);
                bg.addState(
                    new int[] { android.R.attr.state_checkable, android.R.attr.state_checked, android.R.attr.state_pressed },
                    pressed);
                bg.addState(new int[] { android.R.attr.state_checkable, android.R.attr.state_pressed }, pressed);
                bg.addState(new int[] { android.R.attr.state_checkable, android.R.attr.state_checked }, normal);
                bg.addState(new int[] { android.R.attr.state_checkable }, normal);
                final Drawable noDrawable = mContext.getResources().getDrawable(R.drawable.no_drawable);
                // Views in the empty state get the no_drawable resource instead of normal.
                bg.addState(new int[] { android.R.attr.state_empty }, noDrawable);
                bg.addState(new int[] { android.R.attr.state_pressed }, pressed);
                bg.addState(new int[] {}, normal);
                result = bg;
            }
        } else {
            result = null;
        }
        return result;
    }

}

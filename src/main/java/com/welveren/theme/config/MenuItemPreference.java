/*
 * Themes an Android MenuItem rather than a View, so it extends MessagePreference directly and
 * skips the ViewPreference steps. Visibility comes from a named boolean and the icon from a named
 * drawable, both resolved through EmojiPackLoader for the given package.
 */
package com.welveren.theme.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MenuItem;

import call.free.international.phone.call.R;
import theme.EmojiPackLoader;

public class MenuItemPreference extends MessagePreference {
    private final static String TAG = MenuItemPreference.class.getSimpleName();

    private String mNormalImageSrc;
    private String mNormalImageColor;
    private String mShown;

    public MenuItemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indices 0 to 2 follow the MenuItemPreference styleable: image source, image color, shown
        // name; absent ones are null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuItemPreference, 0, 0);
        mNormalImageSrc = a.getString(0);
        mNormalImageColor = a.getString(1);
        mShown = a.getString(2);
        a.recycle();
    }

    public String getNormalImageSrc() {
        return mNormalImageSrc;
    }

    public String getNormalImageColor() {
        return mNormalImageColor;
    }

    public String getShown() {
        return mShown;
    }

    @Override
    public boolean updateView(Object view, String packagename) {
        // Stays false for anything that is not a MenuItem, telling the caller this preference did
        // not apply.
        boolean userHandled = false;
        if (view instanceof MenuItem) {
            userHandled = true;
            MenuItem v = (MenuItem) view;
            if (getShown() != null) {
                boolean result = EmojiPackLoader.getBoolean(mContext, packagename, getShown());
                v.setVisible(result);
            }
            if (getNormalImageSrc() != null) {
                Drawable drawable = EmojiPackLoader.getDrawable(mContext, packagename, getNormalImageSrc());
                // A null drawable leaves the current icon in place.
                if (drawable != null) {
                    v.setIcon(drawable);
                }
            }
            if (getNormalImageColor() != null) {
            }
        }
        return userHandled;
    }
}

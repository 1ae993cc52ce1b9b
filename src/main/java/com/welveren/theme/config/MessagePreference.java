/*
 * Abstract base for theme preferences built from XML attributes: it keeps the Context for subclass
 * lookups and the key read from the MessagePreference styleable.
 */
package com.welveren.theme.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import call.free.international.phone.call.R;

/**
 * @Description: 消息基类
 */
public abstract class MessagePreference {
    protected Context mContext;
    private String mKey;

    public MessagePreference(Context context, AttributeSet attrs) {
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessagePreference, 0, 0);
        mKey = a.getString(0);
        a.recycle();
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Returns true when this preference applied to view.
     */
    public abstract boolean updateView(Object view, String packagename);
}

/*
 * Stand-in for the dialpad key of the platform phone-common library (com.android.phone.common,
 * not published on Maven): a frame holding the key's digit and letters that reports each change
 * of its pressed state to an OnPressedListener.
 */
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DialpadKeyButton extends FrameLayout {

    public interface OnPressedListener {
        void onPressed(android.view.View view, boolean pressed);
    }

    private OnPressedListener onPressedListener;

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnPressedListener(OnPressedListener onPressedListener) {
        this.onPressedListener = onPressedListener;
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && onPressedListener != null) {
            onPressedListener.onPressed(this, pressed);
        }
    }
}

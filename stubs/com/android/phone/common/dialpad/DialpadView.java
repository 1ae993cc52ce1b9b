/*
 * Stand-in for the dialpad view of the platform phone-common library (com.android.phone.common,
 * not published on Maven): a vertical layout that holds the twelve DialpadKeyButtons given in the
 * app's layout, and slides and fades them in when the dialpad is shown.
 */
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DialpadView extends LinearLayout {
    private static final long SHOW_DURATION = 200L;

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Fades the keys in while sliding them up by a tenth of the view's height.
     */
    public void animateShow() {
        setAlpha(0f);
        setTranslationY(getHeight() / 10f);
        animate().alpha(1f).translationY(0f).setDuration(SHOW_DURATION).start();
    }
}

/*
 * Stand-in for the area-code field that sits beside the phone-common digits field (not published
 * on Maven): an EditText showing the dialing code ("+44"), filled by the country picker and the
 * dial page; it opens no soft keyboard.
 */
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AreaEditText extends EditText {

    public AreaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }
}

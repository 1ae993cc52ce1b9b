/*
 * Stand-in for the digits field of the platform phone-common library (com.android.phone.common,
 * not published on Maven): an EditText that takes its input from the dialpad keys, so it keeps
 * the soft keyboard closed when it gains focus.
 */
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class DigitsEditText extends EditText {

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }
}

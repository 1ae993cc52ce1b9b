/*
 * Every edit to the area-code field makes FragmentDial.updateRate look up the per-minute rate
 * again, whether the user typed it or code set it.
 */
package call.free.international.phone.callfree.module.dial;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Each change of the area code looks its per-minute rate up again.
 */
class AreaTextWatcher implements TextWatcher {
    private final FragmentDial fragment;

    AreaTextWatcher(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This runs only after the text has changed, so updateRate sees the new code.
        fragment.updateRate();
    }
}

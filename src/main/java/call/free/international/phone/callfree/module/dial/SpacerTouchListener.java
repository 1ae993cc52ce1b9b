package call.free.international.phone.callfree.module.dial;

import android.view.MotionEvent;
import android.view.View;

/**
 * The spacer covers the lists above the dialpad. With no digits typed, a touch there hides the
 * dialpad; otherwise the touch is not consumed and reaches the search list below.
 */
class SpacerTouchListener implements View.OnTouchListener {
    private final FragmentDial fragment;

    SpacerTouchListener(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (fragment.digitsEditText.length() == 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                fragment.hideDialpad();
            }
            return true;
        }
        return false;
    }
}

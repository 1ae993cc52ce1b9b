package call.free.international.phone.callfree.module.dial;

import android.view.View;

/**
 * Long press (5 s) on the dialpad's call button: hides the dialpad without calling.
 */
class FloatingHideCallback implements View.OnLongClickListener {
    private final FragmentDial fragment;

    FloatingHideCallback(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        fragment.hideDialpad();
        return true;
    }
}

package call.free.international.phone.callfree.module.dial;

import android.view.View;

/**
 * Click on the dialpad's call button: places the call once the call permission is granted.
 */
class FloatingShowCallback implements View.OnClickListener {
    private final FragmentDial fragment;

    FloatingShowCallback(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.requestCallPermission();
    }
}

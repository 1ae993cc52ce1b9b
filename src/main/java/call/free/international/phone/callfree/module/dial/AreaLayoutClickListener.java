package call.free.international.phone.callfree.module.dial;

import android.view.View;

/**
 * A tap on the area-code box opens the country picker.
 */
class AreaLayoutClickListener implements View.OnClickListener {
    private final FragmentDial fragment;

    AreaLayoutClickListener(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openCountrySelector();
    }
}

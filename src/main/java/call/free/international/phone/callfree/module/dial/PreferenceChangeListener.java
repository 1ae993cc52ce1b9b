package call.free.international.phone.callfree.module.dial;

import android.content.SharedPreferences;

/**
 * Registered by FragmentDial while it is resumed: a change of the call service's registration
 * state refreshes the signal indicator.
 */
class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final FragmentDial fragment;

    PreferenceChangeListener(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_call_reg_ready".equals(key) && fragment.getView() != null) {
            fragment.updateSignalStatus(sharedPreferences);
        }
    }
}

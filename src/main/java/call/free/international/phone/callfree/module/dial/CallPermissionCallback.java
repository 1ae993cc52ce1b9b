/*
 * Handed to the permission request behind the dial page's call button. Only the granted case
 * places the call; the other two callbacks leave it unplaced.
 */
package call.free.international.phone.callfree.module.dial;

import call.free.international.phone.callfree.module.internal.PermissionActivity;

/**
 * Call permission callback: with the microphone granted, the typed number is called.
 */
class CallPermissionCallback implements PermissionActivity.PermissionCallback {
    private final FragmentDial fragment;

    CallPermissionCallback(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public void hasPermission() {
        // The grant can arrive after the fragment has lost its activity or its view, and then no
        // call is made.
        if (fragment.getActivity() != null && fragment.getView() != null) {
            fragment.makeCall();
        }
    }

    @Override
    public void allowPermission() {
    }

    @Override
    public void noPermission() {
    }
}

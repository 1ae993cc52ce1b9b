package call.free.international.phone.callfree.module.dial;

import android.content.Intent;

import call.free.international.phone.callfree.module.internal.PermissionActivity;

/**
 * Contacts permission callback of the dialpad's contact key: opens the contact picker, whose
 * chosen number comes back to FragmentDial.onActivityResult (request 1001, extra "number").
 */
class PostLayoutRunnable implements PermissionActivity.PermissionCallback {
    private final FragmentDial fragment;

    PostLayoutRunnable(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public void hasPermission() {
        if (fragment.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), ContactsListActivity.class);
        intent.putExtra("from_dialpad_to_contacts_list", true);
        fragment.startActivityForResult(intent, 1001);
    }

    @Override
    public void allowPermission() {
    }

    @Override
    public void noPermission() {
    }
}

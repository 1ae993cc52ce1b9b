/*
 * Hosts a SelectContactFragment inside the select_contact_frame of a PermissionActivity. A new
 * fragment is added only on a fresh start. After re-creation the fragment manager has already
 * restored the earlier one, so it is looked up by container id instead, which keeps a second copy
 * out of the frame.
 */
package call.free.international.phone.callfree.module.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;

import app.contacts.SelectContactFragment;

public class SelectContactActivity extends PermissionActivity {
    private SelectContactFragment contactFragment;

    public static Intent newIntent(Context context) {
        // An explicit intent with no extras.
        Intent intent = new Intent(context, SelectContactActivity.class);
        return intent;
    }


    private void initFragment() {
        contactFragment = SelectContactFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.select_contact_frame, contactFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        // A null saved state means a fresh start, so this is the only case that adds a fragment.
        if (savedInstanceState == null) {
            initFragment();
        } else {
            contactFragment = (SelectContactFragment) getSupportFragmentManager().findFragmentById(R.id.select_contact_frame);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

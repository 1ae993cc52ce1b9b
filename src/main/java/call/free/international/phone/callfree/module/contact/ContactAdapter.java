package call.free.international.phone.callfree.module.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.android.contacts.common.list.ContactListItemView;
import com.android.contacts.common.list.DefaultContactListAdapter;

import permission.PermissionUtils;

/**
 * Each row keeps its contact URI as its view tag and opens the contact editor when clicked.
 */
class ContactAdapter extends DefaultContactListAdapter {
    final ContactFragment fragment;

    ContactAdapter(ContactFragment fragment, Context context, boolean z) {
        super(context, z);
        this.fragment = fragment;
    }

    private void openContactEdit(Uri uri, View view) {
        // Nothing happens without read-contacts permission. The lookup runs on its own thread.
        if (!PermissionUtils.hasReadContactsPermission(getContext())) {
            return;
        }
        new Thread(new ContactEditTask(this, uri)).start();
    }

    @Override
    protected void bindView(View view, int i, Cursor cursor, int i2) {
        super.bindView(view, i, cursor, i2);
        Uri uri = getContactUri(i, cursor);
        // The tag is set before the early return, so every row carries its URI even when no click
        // listener is attached.
        view.setTag(uri);
        if (cursor == null || !(view instanceof ContactListItemView)) {
            return;
        }
        ((ContactListItemView) view).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                ContactAdapter.this.openContactEdit(uri, view2);
            }
        });
    }
}

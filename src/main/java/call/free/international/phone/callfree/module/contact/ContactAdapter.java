/*
 * Binds each row of the default contact list and makes a tap on a row open the contact editor.
 * Each bound view carries its contact URI as its tag. A tap checks read-contacts permission and
 * then gives the URI to a ContactEditTask on a new thread.
 */
package call.free.international.phone.callfree.module.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.android.contacts.common.list.ContactListItemView;
import com.android.contacts.common.list.DefaultContactListAdapter;

import permission.PermissionUtils;

class ContactAdapter extends DefaultContactListAdapter {
    final ContactFragment fragment;

    ContactAdapter(ContactFragment fragment, Context context, boolean quickContactEnabled) {
        super(context, quickContactEnabled);
        this.fragment = fragment;
    }

    private void openContactEdit(Uri uri, View view) {
        if (!PermissionUtils.hasReadContactsPermission(getContext())) {
            return;
        }
        new Thread(new ContactEditTask(this, uri)).start();
    }

    @Override
    protected void bindView(View view, int partition, Cursor cursor, int position) {
        // The URI is read after the base bind and is tagged even when the row listener is skipped,
        // since ContactFragment.onItemClick reads the tag.
        super.bindView(view, partition, cursor, position);
        Uri uri = getContactUri(partition, cursor);
        view.setTag(uri);
        // Only ContactListItemView rows with a cursor get a listener, which captures this row's
        // URI.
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

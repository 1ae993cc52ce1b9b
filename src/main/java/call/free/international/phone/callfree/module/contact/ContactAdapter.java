package call.free.international.phone.callfree.module.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.android.contacts.common.list.h_2;
import com.android.contacts.common.list.l_2;

import permission.PermissionUtils;

/**
 * Each row keeps its contact URI as its view tag and opens the contact editor when clicked.
 */
class ContactAdapter extends l_2 {
    final ContactFragment fragment;

    ContactAdapter(ContactFragment fragment, Context context, boolean z) {
        super(context, z);
        this.fragment = fragment;
    }

    private void openContactEdit(Uri uri, View view) {
        // Nothing happens without read-contacts permission. The lookup runs on its own thread.
        if (!PermissionUtils.hasReadContactsPermission(l())) {
            return;
        }
        new Thread(new ContactEditTask(this, uri)).start();
    }

    @Override
    protected void h(View view, int i, Cursor cursor, int i2) {
        super.h(view, i, cursor, i2);
        Uri uri = U0(i, cursor);
        // The tag is set before the early return, so every row carries its URI even when no click
        // listener is attached.
        view.setTag(uri);
        if (cursor == null || !(view instanceof h_2)) {
            return;
        }
        ((h_2) view).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                ContactAdapter.this.openContactEdit(uri, view2);
            }
        });
    }
}

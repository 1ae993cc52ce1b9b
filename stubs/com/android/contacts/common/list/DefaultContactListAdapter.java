package com.android.contacts.common.list;

import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Directory;

import androidx.loader.content.CursorLoader;

/**
 * Stand-in for AOSP contacts-common's DefaultContactListAdapter (named l_2 in the first commit):
 * lists the contacts of the default directory, sorted by their sort key.
 */
public class DefaultContactListAdapter extends ContactEntryListAdapter {

    public DefaultContactListAdapter(Context context, boolean quickContactEnabled) {
        super(context, quickContactEnabled);
    }

    @Override
    public void configureLoader(CursorLoader loader) {
        // The default filter (and no filter) means every contact of the default directory.
        loader.setUri(Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(Directory.DEFAULT))
                .build());
        loader.setProjection(PROJECTION);
        loader.setSelection(null);
        loader.setSelectionArgs(null);
        loader.setSortOrder(Contacts.SORT_KEY_PRIMARY);
    }
}

/*
 * Looks up a contact's display name, id and phone numbers off the main thread, then opens
 * ContactEditActivity from the adapter's fragment with request code 1200.
 * ContactFragment.onActivityResult checks for that code. A null URI leaves the id at 0 and the
 * name empty, so the editor still opens.
 */
package call.free.international.phone.callfree.module.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import androidx.fragment.app.Fragment;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;

import app.calllog.ContactHelper;

class ContactEditTask implements Runnable {
    final ContactAdapter adapter;
    final Uri contactUri;

    ContactEditTask(ContactAdapter adapter, Uri uri) {
        this.adapter = adapter;
        this.contactUri = uri;
    }

    @Override
    public void run() {
        String contactName;
        if (this.adapter.getContext() == null) {
            return;
        }
        // Priority 19 is the lowest thread priority, so this lookup yields to UI work.
        Process.setThreadPriority(19);
        int contactId = 0;
        String name = "";
        if (this.contactUri != null) {
            Cursor cursor = this.adapter.getContext().getContentResolver().query(this.contactUri, new String[]{"display_name", "_id", "name_raw_contact_id"}, null, null, null);
            if (cursor != null) {
                // If several rows match, the last row's name and id win.
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndex("display_name"));
                    contactId = cursor.getInt(cursor.getColumnIndex("_id"));
                    cursor.getInt(cursor.getColumnIndex("name_raw_contact_id"));
                }
                cursor.close();
            }
            contactName = name;
        } else {
            contactName = "";
        }
        // The context is read again because the fragment can detach while the query runs.
        Context context = this.adapter.getContext();
        if (context == null) {
            return;
        }
        ArrayList<String> numberList = ContactHelper.getPhoneNumbers(contactId, context.getContentResolver());
        ContactAdapter contactAdapter = this.adapter;
        // Starting an activity from a fragment that is no longer added would fail, so the task
        // quits instead.
        if (!contactAdapter.fragment.isAdded()) {
            return;
        }
        startActivityForResultSafely(contactAdapter.fragment, ContactEditActivity.createIntent(context, contactId, numberList, contactName, 0), 1200, null);
    }

    // Logs the call and skips a null intent.
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;ILandroid/os/Bundle;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode, options);
    }
}

package app.calls;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import call.free.international.phone.call.R;
import com.android.contacts.common.list.ContactListItemView;
import support.CallDetailsManager;

/**
 * The dialpad search list: the phone contacts and call-log numbers that match the typed digits
 * (a cursor in PROJECTION's columns), followed by the shortcut rows of the typed number that are
 * enabled: 0 create a contact with it, 1 send it a message.
 */
public class ContactListAdapter extends CursorAdapter {
    /**
     * Columns of the search cursor (ContactSearchLoader): 0 contact id, 3 number, 4 row id,
     * 5 lookup key, 6 photo id, 7 name.
     */
    public static final String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

    private static final int[] SECTION_LABELS = {R.string.call_log_action_create_contact, R.string.call_log_action_message};

    private final boolean[] sectionEnabled = new boolean[SECTION_LABELS.length];
    private String queryString;

    public ContactListAdapter(Context context) {
        super(context, null, 0);
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    /** The query as a dialable number, or null when it holds no digits. */
    public String getFormattedQueryString() {
        if (TextUtils.isEmpty(queryString)) {
            return null;
        }
        String normalized = PhoneNumberUtils.normalizeNumber(queryString);
        return TextUtils.isEmpty(normalized) ? null : normalized;
    }

    /** Returns whether the shortcut row's state changed. */
    public boolean setSectionEnabled(int section, boolean enabled) {
        boolean changed = sectionEnabled[section] != enabled;
        sectionEnabled[section] = enabled;
        return changed;
    }

    private int getCursorCount() {
        Cursor cursor = getCursor();
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /** The shortcut (0 or 1) at this list position, or -1 for a contact row. */
    public int getSectionAt(int position) {
        int index = position - getCursorCount();
        for (int section = 0; section < sectionEnabled.length && index >= 0; section++) {
            if (sectionEnabled[section]) {
                if (index == 0) {
                    return section;
                }
                index--;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        int count = getCursorCount();
        for (boolean enabled : sectionEnabled) {
            count += enabled ? 1 : 0;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position < getCursorCount() ? super.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < getCursorCount() ? super.getItemId(position) : -1 - getSectionAt(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < getCursorCount() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < getCursorCount()) {
            return super.getView(position, convertView, parent);
        }
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) View.inflate(mContext, R.layout.search_shortcut_item, null);
        view.setText(SECTION_LABELS[getSectionAt(position)]);
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new ContactListItemView(context, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContactListItemView itemView = (ContactListItemView) view;
        itemView.setSectionHeader(null);
        String name = cursor.getString(7);
        itemView.setName(name);
        itemView.setPhoneNumber(cursor.getString(3));
        String lookupKey = cursor.getString(5);
        CallDetailsManager.getInstance(context).loadThumbnail(itemView.getPhotoView(), cursor.getLong(6), false, true,
                new CallDetailsManager.CallDetailsParams(name, TextUtils.isEmpty(lookupKey) ? name : lookupKey, 1, true));
        bindViewHighlights(itemView, cursor);
    }

    /** Marks the parts of the row that match the query; nothing by default. */
    protected void bindViewHighlights(ContactListItemView view, Cursor cursor) {
    }

    /** Number of the contact row at the position (PROJECTION column 3). */
    public String getNumber(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor == null ? null : cursor.getString(3);
    }
}

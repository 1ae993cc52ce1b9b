package com.android.contacts.common.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.loader.content.CursorLoader;

/**
 * Stand-in for AOSP contacts-common's ContactEntryListAdapter (named c_2 in the first commit): a
 * cursor adapter over contact rows, one ContactListItemView per contact, with a letter header
 * above the first contact of each letter and the contact's thumbnail photo. The rows come from
 * the loader that configureLoader sets up. There is one partition, the local directory (0).
 */
public abstract class ContactEntryListAdapter extends CursorAdapter {
    protected static final String[] PROJECTION = {Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.LOOKUP_KEY, Contacts.PHOTO_THUMBNAIL_URI, Contacts.SORT_KEY_PRIMARY};
    private static final int ID = 0;
    private static final int NAME = 1;
    private static final int LOOKUP_KEY = 2;
    private static final int PHOTO_URI = 3;
    private static final int SORT_KEY = 4;

    private final boolean quickContactEnabled;
    private boolean displayPhotos;
    private boolean sectionHeaderDisplayEnabled;
    private ContactListFilter filter;

    public ContactEntryListAdapter(Context context, boolean quickContactEnabled) {
        super(context, null, 0);
        this.quickContactEnabled = quickContactEnabled;
    }

    public Context getContext() {
        return mContext;
    }

    public void setDisplayPhotos(boolean displayPhotos) {
        this.displayPhotos = displayPhotos;
    }

    public void setSectionHeaderDisplayEnabled(boolean enabled) {
        this.sectionHeaderDisplayEnabled = enabled;
    }

    /** Only the default filter exists here: every contact of the default directory. */
    public void setFilter(ContactListFilter filter) {
        this.filter = filter;
    }

    /** Sets the query of the given loader: uri, projection (PROJECTION), selection and order. */
    public abstract void configureLoader(CursorLoader loader);

    /** The lookup uri of the contact at the cursor's position. */
    public Uri getContactUri(int partition, Cursor cursor) {
        return Contacts.getLookupUri(cursor.getLong(ID), cursor.getString(LOOKUP_KEY));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new ContactListItemView(context, quickContactEnabled);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindView(view, 0, cursor, cursor.getPosition());
    }

    protected void bindView(View view, int partition, Cursor cursor, int position) {
        ContactListItemView itemView = (ContactListItemView) view;
        String name = cursor.getString(NAME);
        itemView.setName(name);
        itemView.setSectionHeader(sectionHeaderDisplayEnabled ? sectionOf(cursor, position) : null);
        if (!displayPhotos) {
            itemView.getPhotoView().setVisibility(View.GONE);
            return;
        }
        itemView.getPhotoView().setVisibility(View.VISIBLE);
        itemView.assignContactUri(getContactUri(partition, cursor));
        String photoUri = cursor.getString(PHOTO_URI);
        if (photoUri != null) {
            itemView.getPhotoView().setImageURI(Uri.parse(photoUri));
        } else {
            ShapeDrawable placeholder = new ShapeDrawable(new OvalShape());
            placeholder.getPaint().setColor(0xFF9E9E9E);
            int size = itemView.getPhotoView().getLayoutParams().width;
            placeholder.setIntrinsicWidth(size);
            placeholder.setIntrinsicHeight(size);
            itemView.getPhotoView().setImageDrawable(placeholder);
        }
    }

    /**
     * The letter of this row when it differs from the row above, else null. Names that don't
     * start with a letter go under "#".
     */
    private String sectionOf(Cursor cursor, int position) {
        String letter = letterOf(cursor.getString(SORT_KEY));
        if (position > 0 && cursor.moveToPosition(position - 1)) {
            String previous = letterOf(cursor.getString(SORT_KEY));
            cursor.moveToPosition(position);
            if (letter.equals(previous)) {
                return null;
            }
        }
        return letter;
    }

    private static String letterOf(String sortKey) {
        if (TextUtils.isEmpty(sortKey) || !Character.isLetter(sortKey.charAt(0))) {
            return "#";
        }
        return sortKey.substring(0, 1).toUpperCase();
    }
}

/*
 * Shows the device's contacts in a list with pinned section headers, a search box and optional
 * check-mark selection. onCreate wires the views and starts a background thread running
 * LoadContactsTask, so no provider work runs in onCreate itself. setContactList sorts a given
 * list, copies it into contacts and filteredContacts, and posts a message to mHandler so the
 * handler's callback runs on the main thread. queryContacts reads names, numbers and thumbnail
 * URIs from the contacts provider. ContactsAdapter binds rows, keeps checked rows in a boolean
 * array parallel to its own list, and gets photos from PhotoCache or through a small task
 * executor.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.prinono.callfree.dao.providers.CursorUtils;
import com.prinono.callfree.utils.BitmapUtil;
import com.prinono.callfree.utils.PermissionUtils;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.modules.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ContactsListActivity extends BaseActivity {
    ContactsAdapter adapter;
    private LayoutInflater inflater;
    private PinnedListView listView;

    protected ActionBar actionBar;
    private Toolbar toolbar;
    private EditText searchEdit;

    private LinearLayout pickButtonsLayout;
    ProgressBar loadingProgress;

    /**
     * The what-code on the message that setContactList sends to mHandler, so the callback can tell
     * that message apart.
     */
    static int updateMessageWhat;

    /**
     * contacts holds the full sorted list, while setContactList also makes filteredContacts as a
     * separate copy of the same entries.
     */
    ArrayList<ExcludedContact> contacts = new ArrayList<>();
    ArrayList<ExcludedContact> filteredContacts;
    Context context;
    boolean fromDialpad;
    boolean allowSelection;
    private int pickMode = 1;


    /**
     * The Handler is created while the activity is being built on the main thread, so it is bound
     * to that thread's Looper and its callback runs there, even when the message is sent from the
     * loader thread.
     */
    Handler mHandler = new Handler(new ContactsHandlerCallback(this));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        setContentView(R.layout.contacts_layout);
        context = this;
        initToolbarAndSearch();
        loadingProgress = (ProgressBar) findViewById(R.id.loading_img);
        listView = (PinnedListView) findViewById(android.R.id.list);
        // contacts is still empty at this point, so the adapter starts with no rows and a
        // checkedStates array of length 0.
        adapter = new ContactsAdapter(contacts, allowSelection);

        // resolveThemeColor returns the resource id that the theme attribute points to, not a
        // color value, which is why the result is passed through getColor before use.
        int bg = resolveThemeColor(this, android.R.attr.colorBackground);
        int headerBgColor = getResources().getColor(bg);
        adapter.setHeaderBackgroundColor(headerBgColor);
        adapter.setHeaderTextColor(getResources().getColor(R.color.header_text_color));
        listView.setPinnedHeaderView(inflater.inflate(R.layout.pinned_header_listview_side_header, listView, false));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setEnableHeaderTransparencyChanges(false);
        pickButtonsLayout = (LinearLayout) findViewById(R.id.pick_contact_cancel_ok_layout);
        TextView cancelView = (TextView) findViewById(R.id.cancel);
        TextView okView = (TextView) findViewById(R.id.ok);
        cancelView.setOnClickListener(new CancelClickListener(this));
        okView.setOnClickListener(new OkClickListener(this));

        listView.setOnItemClickListener(new ItemClickListener(this));
        // The provider queries run on their own thread, so onCreate returns without waiting for
        // them.
        Thread queryThread = (new Thread(new LoadContactsTask(this)));
        queryThread.start();
        fromDialpad = getIntent().getBooleanExtra("from_dialpad_to_contacts_list", false);
        if (fromDialpad) {
            allowSelection = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels photo tasks that are still queued or running, so they do not keep working on
        // rows of a destroyed activity.
        if (adapter != null) {
            try {
                cancelImageLoading();
            } catch (CustomException exce) {
                exce.printStackTrace();
            }
        }

    }

    /**
     * Throws CustomException when there is no adapter; onDestroy checks the adapter first, so it
     * only calls this when one exists.
     */
    private void cancelImageLoading() throws CustomException {
        if (adapter == null)
            throw new CustomException();
        adapter.imageLoader.cancelAll(true);
    }
    class CustomException extends Exception
    {
        public CustomException() {
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    private void initToolbarAndSearch() {
        toolbar = (Toolbar) findViewById(R.id.setting_app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        searchEdit = (EditText) findViewById(R.id.et_search_contact);
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
    }

    /**
     * Only VISIBLE and GONE are applied; any other value, such as INVISIBLE, leaves the button bar
     * as it was.
     */
    public void setButtonBarVisibility(int visiblity) {
        if (visiblity == View.VISIBLE) {
            pickButtonsLayout.setVisibility(visiblity);
        } else if (visiblity == View.GONE) {
            pickButtonsLayout.setVisibility(visiblity);
        }
    }

    /**
     * Sorts the caller's list in place with ContactComparator, so the caller also sees the new
     * order, and the copies made below keep that order.
     */
    final void setContactList(ArrayList<ExcludedContact> contactList) {
        Collections.sort(contactList, new ContactComparator(this));
        contacts.clear();
        contacts.addAll(contactList);
        filteredContacts = new ArrayList<ExcludedContact>();
        filteredContacts.clear();
        filteredContacts.addAll(contactList);
        // Message.obtain takes a message from the global pool instead of allocating a new one each
        // time.
        Message retMsg = Message.obtain();
        retMsg.what = updateMessageWhat;
        mHandler.sendMessage(retMsg);
    }

    static class ViewHolder {
        TextView nameView;
        TextView phoneView;
        public CircularContactView photoView;
        public AsyncTaskEx<Void, Void, Bitmap> imageTask;
        ImageView selectionIndicator;
        TextView headerView;

        private ViewHolder() {
        }
    }

    class ContactsAdapter extends PostLayoutRunnable<ExcludedContact> {
        /**
         * checkedStates[i] is the checked state of contacts.get(i); its length is fixed in the
         * constructor from the size of the list passed in, and setContacts does not resize it.
         */
        private boolean[] checkedStates;
        private boolean selectionEnabled;
        private ArrayList<ExcludedContact> selectedContacts;
        /**
         * The adapter keeps its own list, separate from the activity's contacts field; both
         * constructor and setContacts fill it by copying.
         */
        private ArrayList<ExcludedContact> contacts = new ArrayList<ExcludedContact>();
        private final ImageTaskExecutor imageLoader = new ImageTaskExecutor(1, 2, 10);
        final int imageSize;

        public ContactsAdapter(ArrayList<ExcludedContact> contactList, boolean enableSelection) {
            contacts.clear();
            if (contactList != null) {
                contacts.addAll(contactList);
            }

            imageSize = getResources().getDimensionPixelSize(R.dimen.list_item__contact_imageview_size);
            checkedStates = new boolean[contactList.size()];
            selectionEnabled = enableSelection;
        }

        /**
         * Rebuilds selectedContacts by walking checkedStates in row order, so the result follows
         * list order rather than the order of clicks. setContacts must run first, because it
         * creates selectedContacts, and the same list object is returned and refilled on each
         * call.
         */
        public ArrayList<ExcludedContact> getSelectedContacts() {
            selectedContacts.clear();
            for (int i = 0; i < checkedStates.length; i++) {
                if (checkedStates[i]) {
                    selectedContacts.add(contacts.get(i));
                } else {
                    selectedContacts.remove(contacts.get(i));
                }
            }

            return selectedContacts;
        }

        /**
         * Flips one row and redraws; index must be below checkedStates.length.
         */
        public void toggleItem(int index) {
            checkedStates[index] = !checkedStates[index];
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;

            // A new row is inflated once and its child views are kept in a ViewHolder tag; a
            // recycled row reuses them without another findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.listview_item, parent, false);
                viewHolder.photoView = (CircularContactView) view.findViewById(R.id.listview_item__friendPhotoImageView);
                viewHolder.photoView.getTextView().setTextColor(Color.WHITE);
                viewHolder.nameView = (TextView) view.findViewById(R.id.listview_item_contact_name);
                viewHolder.phoneView = (TextView) view.findViewById(R.id.listview_item_contact_phone);
                viewHolder.headerView = (TextView) view.findViewById(R.id.header_text);
                viewHolder.selectionIndicator = (ImageView) view.findViewById(R.id.pick_contact_indicator);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            // A null item leaves the row as it is, with no new text or photo bound.
            ExcludedContact contact = (ExcludedContact) getItem(position);
            if (contact == null) {
                return view;
            }

            String name = contact.contactName;
            String phone = contact.contactPhone;

            viewHolder.nameView.setText(name);
            viewHolder.phoneView.setText(phone);
            viewHolder.headerView.setTextColor(getResources().getColor(R.color.header_text_color));

            // The indicator shows only while selection is enabled; the filled circle marks a
            // checked row and the white one an unchecked row.
            if (selectionEnabled) {
                viewHolder.selectionIndicator.setVisibility(View.VISIBLE);
                if (checkedStates[position]) {
                    viewHolder.selectionIndicator.setImageResource(R.drawable.ic_selected_circle_small);
                } else {
                    viewHolder.selectionIndicator.setImageResource(R.drawable.ic_selected_circle_white_small);
                }
            } else {
                viewHolder.selectionIndicator.setVisibility(View.GONE);
            }

            // The photo comes from one of three paths: a bitmap already in PhotoCache, an async
            // load for a thumbnail URI not yet cached, or a generated placeholder when the contact
            // has no thumbnail.
            boolean hasThumbnail = !TextUtils.isEmpty(contact.photoUri);

            // A recycled row may still have a task loading an earlier contact's photo; cancelling
            // it keeps that photo from landing on this row.
            if (viewHolder.imageTask != null && !viewHolder.imageTask.isCancelled()) {
                viewHolder.imageTask.cancel(true);
            }

            Bitmap thumbnail = hasThumbnail ? PhotoCache.cache.getBitmap(contact.photoUri) : null;


            if (thumbnail != null) {
                viewHolder.photoView.setImageBitmap(thumbnail);
            } else if (hasThumbnail) {
                viewHolder.imageTask = new ImageLoadTask(this, contact, viewHolder);
                imageLoader.submit(viewHolder.imageTask);
            } else {
                // With no thumbnail, a placeholder built from the name is made and stored as bytes
                // on the contact, so later binds of the same contact skip the generation and
                // getPhotoDrawable decodes and caches it once.
                Drawable defaultPhoto = getResources().getDrawable(R.drawable.ic_default_head_big);
                if (contact.getPhotoBytes() == null) {
                    defaultPhoto = AppUtils.loadDefaultPhoto(contact.contactName, getResources());
                    if (defaultPhoto == null) {
                        defaultPhoto = getResources().getDrawable(R.drawable.ic_default_head_big);
                    }
                    contact.setPhotoBytes(BitmapUtil.toByteArray(BitmapUtil.toBitmap(defaultPhoto)));
                }
                Drawable drawable = contact.getPhotoDrawable(ContactsListActivity.this, defaultPhoto);
                viewHolder.photoView.setImageBitmap(BitmapUtil.toBitmap(drawable));
            }
            // Binds the header text view with this row's position; no header view is passed as the
            // second argument.
            bindSectionHeader(viewHolder.headerView, null, position);
            return view;
        }

        /**
         * A null section entry at this position yields an empty title instead of an exception.
         */
        @Override
        public CharSequence getSectionTitle(int position) {
            try {
                return sectionTitleAt(getSections(), position);
            } catch (CustomException exe) {
                exe.printStackTrace();
                return "";
            }
        }

        /**
         * Replaces the rows, starts a new empty selection list and builds the section index from
         * the names in row order, so section positions line up with adapter positions.
         */
        public void setContacts(ArrayList<ExcludedContact> contactsList) {
            contacts.clear();
            if (contactsList != null) {
                contacts.addAll(contactsList);
            }

            selectedContacts = new ArrayList<ExcludedContact>();
            String[] names = extractNames(contacts);
            setSectionIndexer(new TaskFutureTask(names, true));
            notifyDataSetChanged();
        }

        public ArrayList<ExcludedContact> getContacts() {
            // clone gives a new list that shares the same ExcludedContact objects, so changes to a
            // contact show up in both.
            return (ArrayList<ExcludedContact>) contacts.clone();
        }

        private String[] extractNames(List<ExcludedContact> contacts) {
            ArrayList<String> out = new ArrayList<>();
            if (contacts != null) {
                for (ExcludedContact contact : contacts) {
                    out.add(contact.contactName);
                }
            }
            return out.toArray(new String[out.size()]);
        }

        /**
         * Case-insensitive substring match on the name in the default locale: "an" matches "Anna"
         * and "Ryan". An empty constraint matches every item, and a contact without a name never
         * matches a non-empty one.
         */
        @Override
        public boolean matchesFilter(ExcludedContact item, CharSequence constraint) {
            if (TextUtils.isEmpty(constraint))
                return true;

            String name = item.contactName;
            if (TextUtils.isEmpty(name)) {
                return false;
            }

            return name.toLowerCase(Locale.getDefault()).contains((constraint.toString().toLowerCase(Locale.getDefault())));
        }

        /**
         * Returns the live list, not a copy, so changes made through it change the adapter's rows.
         */
        @Override
        public ArrayList<ExcludedContact> getOriginalItems() {
            return contacts;
        }
    }


    /**
     * Uses position directly as an index into sections and throws CustomException when that slot
     * is null, which getSectionTitle turns into an empty title.
     */
    private CharSequence sectionTitleAt(Object[] sections, int position) throws CustomException {
      if (sections[position] == null)
          throw new CustomException();
        TaskFutureTask.Section sek = (TaskFutureTask.Section) sections[position];
        return sek.getTitle();
    }

    /**
     * Runs one query over all contacts and then one phone query per contact, producing one entry
     * per distinct number. Without contacts permission the cursor stays null and an empty list is
     * returned.
     */
    public static ArrayList<ExcludedContact> queryContacts(Context context, String accountName) {
        ArrayList<ExcludedContact> output = new ArrayList<>();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> phones = new ArrayList<String>();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        if (PermissionUtils.hasContactsPermission(context)) {
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        int pos;
        String contactName, phone;

        try {
        if (null != cursor && cursor.moveToFirst()) {
            do {
                pos = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
                String id = cursor.getString(pos);

                pos = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
                contactName = cursor.getString(pos);

                pos = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                String thumbPhotoUri = cursor.getString(pos);

                // The selection is built by joining the _ID value read from the provider, and the
                // query returns every phone row of that one contact.
                Cursor pCursor = cr.query(
                        Phone.CONTENT_URI,
                        null,
                        Phone.CONTACT_ID + " = " + id,
                        null, null);
                while (null != pCursor && pCursor.moveToNext()) {
                    phone = CursorUtils.getString(pCursor, Phone.NUMBER);
                    // Rows missing a number or a name are skipped, so a contact with no name adds
                    // no entries at all.
                    if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(contactName)) {
                        continue;
                    }
                    ExcludedContact contact = new ExcludedContact();
                    contact.contactName = contactName;
                    // All whitespace is removed before storing and comparing, e.g. "+1 555 0100"
                    // becomes "+15550100".
                    contact.contactPhone = phone.replaceAll("\\s*", "");
                    contact.photoUri = thumbPhotoUri;

                    // Avoid duplicates on this list, always prefer to use the already included
                    if (phones.size() > 0) {
                        // The check runs across all contacts read so far, so when two contacts
                        // share "+15550100", only the first one read keeps it.
                        int i = phones.indexOf(contact.contactPhone);
                        if (i != -1 && TextUtils.equals(phones.get(i), contact.contactPhone)) {
                            continue;
                        }
                    }
                    names.add(contactName);
                    phones.add(contact.contactPhone);
                    output.add(contact);
                }
                // Each phone cursor is closed before moving on to the next contact; the outer
                // cursor is closed in the finally block even when a read throws.
                if (pCursor != null) {
                    pCursor.close();
                }

            } while (cursor.moveToNext());
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return output;
    }

    /**
     * Returns the resource id the attribute resolves to, or 0 when attr is 0 or the attribute does
     * not point to a resource, since a new TypedValue starts with resourceId 0.
     */
    public static int resolveThemeColor(Activity activity, int attr) {
        if (attr == 0) {
            return 0;
        }
        TypedValue typedvalueattr = new TypedValue();
        activity.getTheme().resolveAttribute(attr, typedvalueattr, true);
        return typedvalueattr.resourceId;
    }
}

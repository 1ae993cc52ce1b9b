/*
 * Shows the device's phone contacts in a sectioned, searchable list and returns a picked number to
 * the caller. onCreate builds the views and adapter, then starts a worker thread that runs
 * loadContacts and sortContacts. sortContacts fills allContacts and mSortedList and sends a
 * message, so the main-thread handler hides the progress bar and gives the sorted list to
 * ContactsAdapter. Search text triggers a delayed filter over mSortedList. A row tap either
 * toggles a check mark or sets the result and finishes.
 */
package call.free.international.phone.callfree.module.dial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.widgets.pinnedlistview.CircularContactView;
import call.free.international.phone.callfree.module.widgets.pinnedlistview.ExcludedContact;
import call.free.international.phone.callfree.module.widgets.pinnedlistview.PinnedListView;
import call.free.international.phone.callfree.tools.CommonTools;

import permission.PermissionUtils;
import pinyin.Pinyin;
import app.util.image.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import common.Base;
import common.ImageLoadTask;
import common.NumberListAdapter;
import common.RecipientList;
import common.Sections;
import common.ThumbnailCache;

public class ContactsListActivity extends PermissionActivity {

    private ContactsAdapter adapter;
    private PinnedListView listView;
    private Context context;
    private EditText searchEditText;
    /**
     * Created during activity construction, so it runs on the main thread's looper. It receives
     * the load-complete message from the worker thread in sortContacts and the delayed search
     * runnables from initViews. Returning false leaves the message unconsumed by the callback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == nameComparison) {
                progressBar.setVisibility(View.GONE);
                adapter.setFilteredContacts(allContacts);
            }
            return false;
        }
    });
    private ProgressBar progressBar;
    /**
     * Holds the sorted contacts once sortContacts has run. The adapter copies from it, so later
     * changes here do not reach the list until setFilteredContacts is called again.
     */
    private ArrayList allContacts = new ArrayList();
    /**
     * Message id that sortContacts sends and the handler compares against. Both sides read this
     * same field, so they always agree.
     */
    private static int nameComparison;
    private int sectionMode = 1;
    private LayoutInflater inflater;

    private Toolbar toolbar;
    protected ActionBar actionBar;
    private LinearLayout pickLayout;
    private boolean showCheckboxes;
    /**
     * The full sorted list that search filters from. It is rebuilt from scratch on each sort, and
     * an empty query restores it as is.
     */
    private ArrayList mSortedList;
    private boolean fromDialpad;

    /**
     * Stops the adapter's image task executor from starting more thumbnail loads. It throws rather
     * than failing silently when no adapter exists yet.
     */
    private void pauseImageLoading() throws AdapterMissingException {
        if (adapter == null) {
            throw new AdapterMissingException();
        }
        adapter.imageCache.setPaused(true);
    }

    /**
     * Signals both a missing adapter and a missing section entry. Callers catch it and fall back
     * to a default.
     */
    class AdapterMissingException extends Exception {
        public AdapterMissingException() {
            super();
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Runs on the worker thread. It reads one cursor row per phone number rather than per contact,
     * so a person with two numbers yields two entries. It returns an empty list when the contacts
     * permission is missing or the query returns null.
     */
    public static ArrayList loadContacts(Context context) {
        ArrayList contacts = new ArrayList();
        if (PermissionUtils.hasReadContactsPermission(context)) {
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
            ArrayList numberList = new ArrayList();
            Cursor cursor =
                    context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null,
                            null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Each entry's uri points at the aggregate contact, built from the row's
                        // CONTACT_ID.
                        int contactId = cursor.getInt(cursor.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        Uri contactUri = Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_URI,
                                String.valueOf(contactId));
                        String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String photoPath = cursor.getString(cursor.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                        // Rows without a number are dropped before any entry is built.
                        if (TextUtils.isEmpty(phoneNumber)) {
                            continue;
                        }
                        ExcludedContact contact = new ExcludedContact();
                        contact.uri = contactUri;
                        contact.name = name;
                        if (!TextUtils.isEmpty(name)) {
                            try {
                                // Names containing Chinese characters sort by their pinyin joined
                                // with no separator. Any failure in that conversion falls back to
                                // the raw name, so sortName is only null when the name itself is.
                                if (CommonTools.containsChinese(name)) {
                                    String pinyin = Pinyin.toPinyinWithSeparator(name, "");
                                    contact.sortName = pinyin;
                                } else {
                                    contact.sortName = name;
                                }
                            } catch (Exception e) {
                                contact.sortName = name;
                            }
                        } else {
                            contact.sortName = name;
                        }
                        // The regex removes every whitespace character, e.g. "+1 555 0100" becomes
                        // "+15550100". Deduplication therefore treats differently spaced copies of
                        // the same number as one.
                        contact.number = phoneNumber.replaceAll("\\s*", "");
                        contact.photoUri = photoPath;

                        // skip numbers that were already added
                        if (numberList.size() > 0) {
                            // indexOf compares with equals, so a hit always means an identical
                            // normalized number. The first row seen with that number wins, and
                            // later rows are skipped.
                            int index = numberList.indexOf(contact.number);
                            boolean isRepeat = false;
                            if (index != -1) {
                                String listedNumber = (String) numberList.get(index);
                                if (!TextUtils.equals(listedNumber, contact.number)) {
                                    isRepeat = false;
                                } else {
                                    isRepeat = true;
                                }
                            }
                            if (!isRepeat) {
                                numberList.add(contact.number);
                                contacts.add(contact);
                            }
                        } else {
                            numberList.add(contact.number);
                            contacts.add(contact);
                        }
                    }
                } catch (Exception e) {
                    // a failing row ends the scan; the contacts read so far are kept
                } finally {
                    cursor.close();
                }
            }
        }
        return contacts;
    }

    /**
     * Returns the resource id the attribute resolves to, not a colour value. onCreate passes that
     * id to getColor. An attr of 0 short-circuits to 0 without touching the theme.
     */
    public static int resolveThemeColor(Activity activity, int attr) {
        if (attr == 0) return 0;
        TypedValue tv = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(attr, tv, true);

        return tv.resourceId;
    }

    /**
     * Binds contacts to rows with pinned section headers built from sortName. It also keeps
     * per-position check state for the checkbox mode.
     */
    private class ContactsAdapter extends Base {

        private ArrayList items = new ArrayList();
        private ArrayList checkedContacts;
        /**
         * Square edge in pixels for thumbnails, both when loading them and when cropping them.
         */
        private final int imageSize;
        /**
         * Runs the ImageLoadTask instances started in getView; onDestroy pauses it through
         * pauseImageLoading.
         */
        private final NumberListAdapter imageCache = new NumberListAdapter(1, 2, 10);
        private boolean showCheckboxes;
        /**
         * Indexed by row position and sized only in the constructor, from the list passed in
         * there. setFilteredContacts replaces items but leaves this array as it is.
         */
        private boolean[] checkedStates;

        public ContactsAdapter(ArrayList items, boolean showCheckboxes) {
            super();
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            imageSize =
                    getResources().getDimensionPixelSize(R.dimen.list_item__contact_imageview_size);
            checkedStates = new boolean[items.size()];
            this.showCheckboxes = showCheckboxes;
        }

        /**
         * Keeps the contacts' order, so the names line up with the positions the Sections object
         * is built for.
         */
        private String[] extractNames(List contacts) {
            ArrayList names = new ArrayList();
            if (contacts != null) {
                for (ExcludedContact contact : (List<ExcludedContact>) contacts) {
                    names.add(contact.sortName);
                }
            }
            return (String[]) names.toArray(new String[names.size()]);
        }

        /**
         * Looks the position up directly in the sections array from Base. A null entry makes the
         * outer helper throw, and the title then stays "".
         */
        @Override
        public CharSequence getSectionTitle(int position) {
            CharSequence sectionTitle = "";

            try {
                sectionTitle = ContactsListActivity.this.getSectionTitle(getSections(), position);
            } catch (AdapterMissingException e) {
                e.printStackTrace();
            }

            return sectionTitle;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactViewHolder holder;
            // A new row inflates the layout once and caches its child views in a holder. Recycled
            // rows reuse that holder through the view tag.
            if (convertView == null) {
                holder = new ContactViewHolder();
                convertView = inflater.inflate(R.layout.listview_item, parent, false);
                holder.photoView = (CircularContactView)
                        convertView.findViewById(R.id.listview_item__friendPhotoImageView);
                holder.photoView.getTextView().setTextColor(Color.WHITE);
                holder.nameView =
                        (TextView) convertView.findViewById(R.id.listview_item_contact_name);
                holder.phoneView =
                        (TextView) convertView.findViewById(R.id.listview_item_contact_phone);
                holder.headerView = (TextView) convertView.findViewById(R.id.header_text);
                holder.indicatorView =
                        (ImageView) convertView.findViewById(R.id.pick_contact_indicator);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            final ExcludedContact contact = (ExcludedContact) getItem(position);
            if (contact == null) return convertView;

            String name = contact.name;
            String number = contact.number;

            final ImageView indicatorView = holder.indicatorView;

            holder.nameView.setText(name);
            holder.phoneView.setText(number);
            holder.headerView.setTextColor(getResources().getColor(R.color.header_text_color));
            if (showCheckboxes) {
                indicatorView.setVisibility(View.VISIBLE);
                if (checkedStates[position]) {
                    indicatorView.setImageResource(R.mipmap.ic_selected_circle_small);
                } else {
                    indicatorView.setImageResource(R.mipmap.ic_selected_circle_white_small);
                }
            } else {
                indicatorView.setVisibility(View.GONE);
            }
            final String thumbnailUri = contact.photoUri;
            final boolean hasPhoto = !TextUtils.isEmpty(thumbnailUri);
            // A recycled row may still have a load running for the contact it showed before. That
            // task is cancelled before this row is bound to a new contact.
            ImageLoadTask currentTask = holder.loadTask;

            if (currentTask != null && !currentTask.isCancelled()) {
                currentTask.cancel(true);
            }

            Bitmap cachedImage = null;

            // The shared cache is keyed by thumbnail URI, so rows for the same photo reuse one
            // decoded bitmap.
            if (hasPhoto) {
                cachedImage = ThumbnailCache.shared.get(thumbnailUri);
            }

            if (cachedImage != null) {
                holder.photoView.setImageBitmap(cachedImage);
            } else if (hasPhoto) {
                final ContactViewHolder holder2 = holder;

                // On a cache miss the load runs off the UI thread. holder2 pins this row's holder
                // so the result is written to the photo view that started the load.
                holder.loadTask = new ImageLoadTask() {

                    @Override
                    public Object doInBackground(Object[] params) {
                        return loadImage((Void[]) params);
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        showBitmap((Bitmap) result);
                    }

                    // Cancellation is checked only before decoding starts. A decoded bitmap is
                    // cropped to a centred imageSize square. A failed decode gives the default
                    // head image instead of null.
                    public Bitmap loadImage(Void... params) {
                        if (isCancelled()) {
                            return null;
                        }
                        Bitmap bitmap = RecipientList.loadBitmap(context, thumbnailUri, imageSize);

                        if (bitmap != null) {
                            return ThumbnailUtils.extractThumbnail(bitmap, imageSize, imageSize);
                        }
                        Drawable drawable = getResources().getDrawable(R.mipmap.ic_default_head_big);
                        return BitmapUtils.toBitmap(drawable);
                    }

                    // Non-null results go into the shared cache before display, so the next bind
                    // of this URI takes the synchronous path above.
                    public void showBitmap(Bitmap bitmap) {
                        super.onPostExecute(bitmap);

                        if (bitmap == null) {
                            return;
                        }

                        ThumbnailCache.shared.put(thumbnailUri, bitmap);
                        holder2.photoView.setImageBitmap(bitmap);
                    }
                };

                imageCache.execute(holder.loadTask);
            } else {
                // Contacts without a thumbnail get a drawable generated from their name. It is
                // stored on the contact as PNG bytes, so it is generated once per contact and
                // reused on later binds.
                Drawable drawable = getResources().getDrawable(R.mipmap.ic_default_head_big);
                if (contact.getPhoto() == null) {
                    drawable = CommonTools.getHeadDrawable(contact.name, getResources());
                    Bitmap bitmap = BitmapUtils.toBitmap(drawable);
                    contact.setPhoto(BitmapUtils.toPngBytes(bitmap));
                    if (drawable == null) {
                        drawable = getResources().getDrawable(R.mipmap.ic_default_head_big);
                    }
                }
                drawable = contact.getPhotoDrawable(ContactsListActivity.this, drawable);
                holder.photoView.setImageBitmap(BitmapUtils.toBitmap(drawable));
            }

            // Called for every row so the section header text stays correct when rows are
            // recycled.
            bindHeader(holder.headerView, null, position);

            return convertView;
        }

        @Override
        public boolean matchesFilter(Object object, CharSequence filter) {
            return matchesFilter((ExcludedContact) object, filter);
        }

        @Override
        public ArrayList getItems() {
            return items;
        }

        /**
         * Case-insensitive substring match in the default locale, e.g. filter "an" matches "Anna".
         * An empty filter matches everything, and a contact with no name never matches a non-empty
         * filter.
         */
        public boolean matchesFilter(ExcludedContact contact, CharSequence filter) {
            if (TextUtils.isEmpty(filter)) {
                return true;
            }
            final String name = contact.name;
            return !TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault())
                    .contains(filter.toString().toLowerCase(Locale.getDefault()));
        }

        /**
         * Returns a shallow copy, so callers can read positions without holding the live list that
         * setFilteredContacts replaces.
         */
        public ArrayList getItemsCopy() {
            return (ArrayList) items.clone();
        }

        /**
         * Rebuilds the selection from checkedStates in position order. It relies on
         * setFilteredContacts having created checkedContacts first.
         */
        public ArrayList getCheckedContacts() {
            checkedContacts.clear();
            for (int i = 0; i < checkedStates.length; i++) {
                if (checkedStates[i]) {
                    checkedContacts.add((ExcludedContact) items.get(i));
                } else {
                    checkedContacts.remove((ExcludedContact) items.get(i));
                }
            }
            return checkedContacts;
        }

        /**
         * Used both when loading finishes and for each search. It replaces the items, starts a new
         * selection list, and rebuilds the sections from the new sortNames, so headers always
         * match what is shown.
         */
        public void setFilteredContacts(ArrayList filteredContacts) {
            items.clear();
            if (filteredContacts != null) {
                items.addAll(filteredContacts);
            }
            checkedContacts = new ArrayList();
            String[] names = extractNames(items);
            setSections(new Sections(names, true));
            notifyDataSetChanged();
        }

        /**
         * Flips a single position and redraws, so that row's indicator switches image in getView.
         */
        public void toggleChecked(int targetIndex) {
            checkedStates[targetIndex] = !checkedStates[targetIndex];
            notifyDataSetChanged();
        }

    }

    private static class ContactViewHolder {

        public CircularContactView photoView;
        TextView nameView;
        TextView phoneView;
        TextView headerView;
        ImageView indicatorView;
        public ImageLoadTask loadTask;
    }

    /**
     * Indexes the sections array directly with the given position. A null slot is reported with
     * the exception, which the adapter catches.
     */
    private CharSequence getSectionTitle(Object[] sections, int sectionPosition) throws AdapterMissingException {
        Object section = sections[sectionPosition];
        if (section == null) {
            throw new AdapterMissingException();
        }
        return ((Sections.Section) section).getTitle();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.setting_app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        searchEditText = (EditText) findViewById(R.id.et_search_contact);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence text, int i, int i1, int i2) {

                // Clears every pending runnable and message on the handler, so only the latest
                // keystroke's search runs. This also removes a load-complete message that has not
                // yet been handled.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An empty query restores the full sorted list rather than filtering.
                        if (TextUtils.isEmpty(text)) {
                            adapter.setFilteredContacts(mSortedList);
                        } else {
                            ArrayList newNumbers = new ArrayList();
                            if (mSortedList != null && mSortedList.size() > 0) {
                                for (Object obj : mSortedList) {
                                    ExcludedContact contact = (ExcludedContact) obj;
                                    // Matches when the upper-cased name contains the upper-cased
                                    // query, or the number contains the query as typed. For
                                    // example, "55" matches "+15550100" and "bo" matches "Bob".
                                    // Entries with an empty name or number are never returned.
                                    if (contact != null &&
                                            !TextUtils.isEmpty(contact.name) &&
                                            !TextUtils.isEmpty(contact.number)
                                            && (contact.name.toUpperCase()
                                            .contains(text.toString().toUpperCase())
                                            || contact.number.contains(text.toString()))) {
                                        newNumbers.add(contact);
                                    }
                                }
                            }
                            adapter.setFilteredContacts(newNumbers);
                        }
                    }
                }, 500);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Called on the worker thread. It sorts the list in place, then copies it into the shared
     * lists before telling the handler to publish it.
     */
    private void sortContacts(ArrayList contacts) {
        Collections.sort(contacts, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareContacts((ExcludedContact) o1, (ExcludedContact) o2);
            }

            // First compares the upper-cased first letter of each sortName, with an empty name
            // counting as a space so it sorts before letters. Ties use case-sensitive compareTo.
            // For example, "bob" vs "Alice" gives 'B'-'A'=1, so Alice comes first. "alice" vs
            // "Amy" tie on 'A', and then 'a'(97) > 'A'(65) puts Amy first.
            public int compareContacts(ExcludedContact contact1, ExcludedContact contact2) {
                char nameFirstChar1 = TextUtils.isEmpty(contact1.sortName) ?
                        ' ' : contact1.sortName.charAt(0);
                char nameFirstChar2 = TextUtils.isEmpty(contact2.sortName) ?
                        ' ' : contact2.sortName.charAt(0);

                int diff = Character.toUpperCase(nameFirstChar1) - Character.toUpperCase(nameFirstChar2);

                if (diff == 0 && contact1.sortName != null && contact2.sortName != null) {
                    diff = contact1.sortName.compareTo(contact2.sortName);
                }

                return diff;
            }
        });

        allContacts.clear();
        allContacts.addAll(contacts);
        mSortedList = new ArrayList();
        mSortedList.clear();
        mSortedList.addAll(contacts);

        // The list is published on the main thread through the handler, not from this thread,
        // because the adapter and views are touched there.
        Message message = Message.obtain();
        message.what = nameComparison;
        handler.sendMessage(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        setContentView(R.layout.contacts_layout);
        context = this;
        initViews();
        progressBar = (ProgressBar) findViewById(R.id.loading_img);
        listView = (PinnedListView) findViewById(android.R.id.list);

        // The adapter copies allContacts, which is still empty here because the worker thread
        // starts later. Rows appear only when the handler calls setFilteredContacts.
        adapter = new ContactsAdapter(allContacts, showCheckboxes);
        int background = resolveThemeColor(this, android.R.attr.colorBackground);
        int backgroundColor = getResources().getColor(background);
        adapter.setHeaderBackground(backgroundColor);
        adapter.setHeaderTextColor(getResources().getColor(R.color.header_text_color));
        listView.setPinnedHeaderView(inflater.inflate(R.layout.pinned_header_listview_side_header, listView, false));
        listView.setAdapter(adapter);
        // The adapter doubles as the scroll listener, so the pinned header can follow scrolling.
        listView.setOnScrollListener(adapter);
        listView.setEnableHeaderTransparencyChanges(false);
        pickLayout = (LinearLayout) findViewById(R.id.pick_contact_cancel_ok_layout);
        TextView cancel = (TextView) findViewById(R.id.cancel);
        TextView ok = (TextView) findViewById(R.id.ok);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // In checkbox mode a tap toggles the row, and the pick bar shows while at least one
        // contact is checked. Otherwise a tap returns and closes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int index,
                                    long l) {
                if (showCheckboxes) {
                    adapter.toggleChecked(index);
                    if (adapter.getCheckedContacts().size() > 0) {
                        setPickBarVisibility(View.VISIBLE);
                    } else {
                        setPickBarVisibility(View.GONE);
                    }
                } else {
                    // Returns the activity's own launch intent as the result. The tapped number is
                    // added as "number" only when the screen was opened from the dialpad. The
                    // keyboard is hidden before finishing, and the screen always closes in this
                    // mode, even with an empty list.
                    if (adapter != null && adapter.getItemsCopy() != null && adapter.getItemsCopy().size() > 0) {
                        ExcludedContact contact = (ExcludedContact) adapter.getItemsCopy().get(index);
                        if (contact != null) {
                            String number = contact.number;
                            Intent intent = ContactsListActivity.this.getIntent();
                            if (fromDialpad) {
                                intent.putExtra("number", number);
                            }
                            ContactsListActivity.this.setResult(RESULT_OK, intent);
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    ContactsListActivity.this.finish();
                }
            }
        });

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList contacts = loadContacts(context);
                sortContacts(contacts);
            }
        });

        thread.start();

        // Read after the thread starts but before any tap can be handled. The adapter keeps the
        // showCheckboxes value it got at construction, so the assignment below affects only the
        // click handling.
        fromDialpad = getIntent().getBooleanExtra("from_dialpad_to_contacts_list", false);
        if (fromDialpad) {
            showCheckboxes = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check and the exception both guard against onDestroy running before an adapter
        // exists.
        if (adapter != null) {
            try {
                pauseImageLoading();
            } catch (AdapterMissingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only VISIBLE and GONE change the bar. Any other value, such as INVISIBLE, leaves it as it
     * is.
     */
    public void setPickBarVisibility(int which) {
        if (which == View.VISIBLE) {
            pickLayout.setVisibility(View.VISIBLE);
        } else if (which == View.GONE) {
            pickLayout.setVisibility(View.GONE);
        }
    }


}

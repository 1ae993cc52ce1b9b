/*
 * Shows one page of phone contacts for composing a message, and a tap on an entry passes its
 * number to a ContactClickListener. Page 0 lists starred and frequent contacts, and any other
 * index lists all contacts. initList builds a ContactListAdapter over the shared contacts list.
 * When contacts may be read, it starts a ContactLoadTask that queries the contacts provider off
 * the main thread, sorts the result and copies it into that list. Permission is requested from
 * onCreateView and from the empty view's action. A grant, or a resume while the list is still
 * empty, runs initList again.
 */
package call.free.international.phone.callfree.module.message.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import app.data.CursorHelper;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.widgets.EmptyContentView;
import call.free.international.phone.callfree.module.widgets.pinnedlistview.ExcludedContact;
import call.free.international.phone.callfree.module.widgets.pinnedlistview.PinnedListView;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.PermissionDenialHandler;
import com.android.contacts.common.list.e_2;
import contacts.list.ContactListAdapter;
import constants.PermissionConstants;
import analytics.Analytics;
import permission.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactListFragment extends BaseFragment implements EmptyContentView.EmptyContentActionListener {

    private EmptyContentView emptyView;
    private PinnedListView listView;
    /**
     * Shared with the adapter; a finished load replaces its contents in place, and onResume
     * reloads while it is empty.
     */
    private ArrayList contacts = new ArrayList();
    /**
     * Read from the arguments in onCreate; 0 selects the frequents page and any other value
     * selects all contacts.
     */
    private int pageIndex;
    /**
     * Public because ContactTabsFragment reads it to gather contacts; it stays null until initList
     * has run, and each run replaces it.
     */
    public ContactListAdapter contactAdapter;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare it, so any result
     * reaching this fragment is handled the same way.
     */
    private final int requestCode = 88;
    private ContactClickListener clickListener ;

    /**
     * Checks again the permissions named in the result rather than the grant codes: if any is
     * still missing, the activity goes to PermissionDenialHandler, otherwise the list is built and
     * loaded.
     */
    private void handlePermissionResult(String[] permissions) {
        if (!PermissionUtils.hasPermissionsAndAppOps(getActivity(), permissions)) {
            openPermissionSettings();
        } else {
            initList() ;
        }
    }
    /**
     * Returns the resource id behind a theme attribute, not a color value; an attribute id of 0
     * short-circuits to 0 without touching the theme.
     */
    public static int resolveThemeColor(Activity activity, int color) {
        if (color == 0)
            return 0;
        TypedValue out = new TypedValue();
        activity.getTheme().resolveAttribute(color, out, true);
        return out.resourceId;
    }

    /**
     * Can run several times, from onCreateView, onResume, the empty action and a permission grant;
     * each run makes a new adapter over the same contacts list and may start another load.
     */
    private void initList() {
        contactAdapter = new ContactListAdapter(getContext(), contacts, false);
        // The theme's colorBackground attribute gives a color resource id, which getColor turns
        // into the color used for the adapter's background.
        int defaultColor = getResources().getColor(resolveThemeColor(getActivity(), android.R.attr.colorBackground));
        contactAdapter.setBackgroundColor(defaultColor) ;
        contactAdapter.setHeaderTextColor(getResources().getColor(R.color.header_text_color));
        listView.setAdapter(contactAdapter);
        listView.setOnScrollListener(contactAdapter);
        listView.init();
        listView.setEnableHeaderTransparencyChanges(false);

        // Without contacts permission no load starts, so the adapter stays empty and the empty
        // view remains the visible state.
        if (pageIndex == 0) {
            // load frequents
            if (PermissionUtils.hasReadContactsPermission(getContext())) {
                // The single Boolean argument reaches loadContacts as isAll[0]; FALSE selects the
                // frequent query and TRUE the all-contacts query.
                new ContactLoadTask().execute(new Boolean[]{Boolean.FALSE});
            }
        } else {
            if (PermissionUtils.hasReadContactsPermission(getContext())) {
                new ContactLoadTask().execute(new Boolean[]{Boolean.TRUE});
            }
        }
        // Adapter taps pass the raw number upward through notifyContactClicked.
        contactAdapter.setClickListener(new ContactListAdapter.ClickListener() {
            @Override
            public void onClick(String number) {
                notifyContactClicked(number);
            }
        });

        // A list view holds one scroll listener, so this replaces the adapter set above. From here
        // on a scroll only hides the keyboard, and the cast requires the host activity to be a
        // ComposeMessageActivity.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                CommonTools.hideKeyboard(((ComposeMessageActivity)getActivity()).recipientsEditor, getContext());
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Both branches log an analytics event first; with permission the list is built at once,
     * otherwise the system request is made and the result comes back through
     * onRequestPermissionsResult.
     */
    private void requestContactsPermission() {
        if (PermissionUtils.hasPermissionsAndAppOps(getActivity(), PermissionConstants.CONTACTS)) {
            Analytics.trackEvent("frag_empty_contact_allow");
            initList();
        } else {
            Analytics.trackEvent("frag_empty_contact_no");
            requestPermissions(PermissionConstants.CONTACTS, requestCode);
        }
    }

    private void openPermissionSettings() {
        PermissionDenialHandler.handle(getActivity());
    }

    /**
     * Clicks are dropped while no listener is set.
     */
    private void notifyContactClicked(String number) {
        if(clickListener != null) {
            clickListener.onContactClicked(number);
        }
    }

    /**
     * The page index goes into the arguments, so it survives recreation; the listener is kept only
     * in the field.
     */
    public static ContactListFragment newInstance(int pageIndex, ContactClickListener listener) {
        Bundle args = new Bundle();
        args.putInt("args_page", pageIndex);
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(args);
        fragment.setClickListener(listener);
        return fragment;
    }

    @Override
    public void onEmptyActionClicked() {
        requestContactsPermission();
    }

    @Override
    public String getFragmentTag() {
        return this.getTag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only set by newInstance, so a fragment created any other way has no
        // arguments here.
        pageIndex = getArguments().getInt("args_page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied from a
        // container.
        View view = inflater.inflate(R.layout.fragment_contact_list_layout, null);
        // Starts the permission request before the views below are looked up; if permission is
        // already held, requestContactsPermission calls initList, which reads listView before it
        // has been assigned below.
        if (!PermissionUtils.hasReadContactsPermission(this.getContext())) {
            requestContactsPermission();
        }
        emptyView = (EmptyContentView) view.findViewById(R.id.empty_list_view);
        listView = (PinnedListView) view.findViewById(R.id.contact_list);
        // Only the all-contacts page offers a styled action button on the empty view, and only
        // while contacts cannot be read; tapping it asks for permission again.
        if (pageIndex == 0) {
            emptyView.setImage(R.mipmap.bg_message_frequents);
            emptyView.setDescription(R.string.frequents_empty);
        } else {
            emptyView.setImage(R.mipmap.bg_message_contacts);
            emptyView.setDescription(R.string.all_contacts_empty);
            if (!PermissionUtils.hasReadContactsPermission(getContext())) {
                emptyView.setActionLabel(R.string.all_contacts_empty_add_contact_action);
                emptyView.getActionView().setBackground(getResources().getDrawable(R.drawable.btn_green_small_circle_selector));
                emptyView.getActionView().setTextColor(getResources().getColor(R.color.white));
            }
        }
        emptyView.setActionClickedListener(this);
        initList();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Delegates to handlePermissionResult with the permission names only; grantResults is not
        // consulted.
        handlePermissionResult(permissions);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With permission held, an empty list triggers a fresh initList, which covers a permission
        // granted from outside the app. The empty view's action button is then hidden, since
        // asking for permission is no longer needed.
        if (PermissionUtils.hasReadContactsPermission(getContext())) {
            if (contacts.size() <= 0) {
                initList();
            }
            if(PermissionUtils.hasReadContactsPermission(getContext())) {
                emptyView.getActionView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Raw AsyncTask: the Boolean array passed to execute arrives in doInBackground, the loaded
     * list is returned, and onPostExecute copies it into the fragment's contacts on the main
     * thread.
     */
    class ContactLoadTask extends AsyncTask {

        /**
         * Orders by the upper-cased first letter of the name, with an empty name counting as a
         * space. For example "bob" against "Alice" compares 'B' with 'A', giving 1, so Alice comes
         * first. Null or empty input is returned unchanged.
         */
        private ArrayList sortContacts(ArrayList contacts) {
            if (contacts != null && contacts.size() > 0) {
                Collections.sort(contacts, new Comparator<ExcludedContact>() {
                    @Override
                    public int compare(ExcludedContact o1, ExcludedContact o2) {
                        char first = !TextUtils.isEmpty(o1.name) ? o1.name.charAt(0) : ' ';
                        char second = !TextUtils.isEmpty(o2.name) ? o2.name.charAt(0) : ' ';
                        int result = Character.toUpperCase(first) - Character.toUpperCase(second);
                        // Ties on the first letter fall back to comparing the number strings.
                        // "Ann" 555 and "amy" 123 both start with 'A', so "123" sorts before
                        // "555".
                        return result == 0 && (o1.name != null && o2.name != null) ? o1.number.compareTo(o2.number) : result;
                    }
                });
            }
            return contacts;
        }
        /**
         * Any exception during the query or the sort is swallowed and yields null, which
         * applyContacts ignores, so the list shown before stays in place.
         */
        protected ArrayList loadContacts(Boolean... isAll) {
            try {

                if (isAll[0]) {
                    return sortContacts(queryAllContacts(getContext()));
                } else {
                    return sortContacts(queryFrequentContacts(getContext()));
                }
            } catch (Exception ignore) {

            }
            return null;
        }

        /**
         * lookup the current contacts based on the contacts in the device
         *
         * @param context for content resolves
         * @return a group of {@link ExcludedContact} to display
         */
        public ArrayList queryAllContacts(Context context) {
            // contactNames and phoneNumbers grow in step with contacts, index for index, so a
            // position found in one list points to the same entry in the other.
            ArrayList contacts = new ArrayList();
            ArrayList contactNames = new ArrayList();
            ArrayList phoneNumbers = new ArrayList();
            Cursor contactCursor = null;
            Cursor phoneCursor = null;
            ContentResolver cr = null;
            if (context != null) {
                cr = context.getContentResolver();
            }
            // Without a context, a resolver or read permission, the contact cursor stays null and
            // an empty list is returned.
            if (context != null && cr != null) {
                if (PermissionUtils.hasReadContactsPermission(context)) {
                    contactCursor = cr.query(Contacts.CONTENT_URI, e_2.a_2.a, null, null, null);
                }

                try {
                if (contactCursor != null && contactCursor.moveToFirst()) {
                    do {
                        String id = contactCursor.getString(contactCursor.getColumnIndexOrThrow(BaseColumns._ID));
                        String name = contactCursor.getString(contactCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                        String photoThumbUri = contactCursor.getString(contactCursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_THUMBNAIL_URI));
                        // One phone query per contact row, selected by the contact id read above,
                        // so every contact's numbers are fetched separately.
                        phoneCursor = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);
                        while (phoneCursor != null && phoneCursor.moveToNext()) {
                            String number = CursorHelper.getStringColumn(phoneCursor, Phone.NUMBER);
                            // Rows with no number, or contacts with no display name, are skipped,
                            // so no entry reaching the sort has an empty name.
                            if (TextUtils.isEmpty(number) || TextUtils.isEmpty(name)) {
                                continue;
                            }
                            ExcludedContact contact = new ExcludedContact();
                            contact.name = name;
                            // Removes every whitespace character, so "555 12 34" is stored as
                            // "5551234"; the dedup check below compares these normalised numbers.
                            contact.number = number.replaceAll("\\s*", "");
                            contact.photoUri = photoThumbUri;
                            // Uses the outer contact cursor, so every number of one contact gets
                            // the same lookup URI.
                            contact.lookupUri = buildLookupUri(Directory.DEFAULT, contactCursor);
                            if (phoneNumbers.size() > 0) {
                                int pos = phoneNumbers.indexOf(contact.number);
                                // indexOf returns the first earlier match. The row is dropped only
                                // if that match also has the same name, so "5551234" under Ann
                                // twice is kept once, while the same number under Bob is kept as
                                // well.
                                if (pos != -1 && TextUtils.equals((CharSequence) phoneNumbers.get(pos), (CharSequence) contact.number) && TextUtils.equals((CharSequence) contactNames.get(pos), (CharSequence) contact.name)) {
                                    continue;
                                }
                            }

                            contactNames.add(name);
                            phoneNumbers.add(contact.number);
                            contacts.add(contact);
                        }
                        if(phoneCursor != null)
                            phoneCursor.close();
                    } while (contactCursor.moveToNext());
                    contactCursor.close();
                }
                } finally {
                    if (contactCursor != null)
                        contactCursor.close();
                    if (phoneCursor != null)
                        phoneCursor.close();
                }
            }
            return contacts;
        }

        /**
         * Treats cursor column 0 as the contact id and column 6 as the lookup key, so the cursor
         * passed in must have them at those positions.
         */
        public Uri buildLookupUri(long directoryId, Cursor cursor) {
            Uri lookupUri = Contacts.getLookupUri(cursor.getLong(0),
                    cursor.getString(6));
            if (lookupUri == null) {
                return null;
            }

            // Callers here always pass Directory.DEFAULT, so the plain lookup URI is what they
            // get; any other directory id would be appended as a query parameter.
            if (directoryId != Directory.DEFAULT) {
                return lookupUri.buildUpon().appendQueryParameter(
                        ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId)).build();
            } else {
                return lookupUri;
            }
        }

        /**
         * Builds the same kind of list as queryAllContacts from the starred and frequent contacts,
         * but drops a repeated number even when the name differs.
         */
        public ArrayList queryFrequentContacts(Context context) {
            ArrayList frequents = new ArrayList();
            ArrayList contactNames = new ArrayList();
            ArrayList phoneNumbers = new ArrayList();
            Cursor frequentsCursor = null ;
            Cursor phoneCursor = null;
            ContentResolver cr = null;
            if (context != null) {
                cr = context.getContentResolver();
            }
            if (context != null && cr != null) {
                if (PermissionUtils.hasReadContactsPermission(context)) {
                    // Queried only with read permission; otherwise an empty list is returned.
                    frequentsCursor = cr.query(Contacts.CONTENT_STREQUENT_URI, e_2.a_2.a, null, null, null);
                }

                try {
                if (frequentsCursor != null && frequentsCursor.moveToFirst()) {
                    do {
                        String id = frequentsCursor.getString(frequentsCursor.getColumnIndexOrThrow(BaseColumns._ID));
                        String name = frequentsCursor.getString(frequentsCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                        String photoThumbUri = frequentsCursor.getString(frequentsCursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_THUMBNAIL_URI));

                        phoneCursor = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);
                        while (phoneCursor != null && phoneCursor.moveToNext()) {
                            String number = CursorHelper.getStringColumn(phoneCursor, Phone.NUMBER);
                            if (TextUtils.isEmpty(number) || TextUtils.isEmpty(name)) {
                                continue;
                            }
                            ExcludedContact contact = new ExcludedContact();
                            contact.name = name;
                            contact.number = number.replaceAll("\\s*", "");
                            contact.photoUri = photoThumbUri;
                            contact.lookupUri = buildLookupUri(Directory.DEFAULT, frequentsCursor);
                            if (phoneNumbers.size() > 0) {
                                int pos = phoneNumbers.indexOf(contact.number);
                                // Unlike the all-contacts query, the name is not compared: a
                                // number already added under any contact is skipped.
                                if (pos != -1 && TextUtils.equals((CharSequence) phoneNumbers.get(pos), (CharSequence) contact.number)) {
                                    continue;
                                }

                            }
                            contactNames.add(name);
                            phoneNumbers.add(contact.number);
                            frequents.add(contact);
                        }
                        if(phoneCursor != null)
                            phoneCursor.close();
                    } while (frequentsCursor.moveToNext());
                    frequentsCursor.close();
                }
                } finally {
                    if (frequentsCursor != null)
                        frequentsCursor.close();
                    if (phoneCursor != null)
                        phoneCursor.close();
                }
            }
            return frequents;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a Boolean[] as its whole varargs array, so params is that same
            // array and the cast succeeds.
            return loadContacts((Boolean[]) params);
        }

        /**
         * A null or empty result leaves the current contacts and list visibility as they were;
         * otherwise the shared list is refilled in place and handed back to the adapter.
         */
        protected void applyContacts(ArrayList group) {
            super.onPostExecute(group);
            if (group != null && group.size() > 0) {
                contacts.clear();
                contacts.addAll(group);
                contactAdapter.setContacts(contacts);
                if (contacts.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPostExecute(Object group) {
            applyContacts((ArrayList) group);
        }
    }

    /**
     * The listener is only held in this field, so after the fragment is recreated it is null until
     * set again.
     */
    public void setClickListener(ContactClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Receives the number of the tapped contact, with its whitespace already removed when the
     * number came from a load.
     */
    public interface ContactClickListener {
        void onContactClicked(String number);
    }
}

/*
 * Shows the device contact list so the user can pick one contact, and hands that contact's URI
 * back to the hosting activity as an OK result. The adapter tags each bound row with its contact
 * URI in bindView, and onItemClick reads that tag back, so the two must stay in step. When a load
 * returns no rows, an empty view appears whose action first runs a contacts permission check
 * through the hosting SelectContactActivity and then opens the contact editor. The content view
 * reuses a contacts layout, hides its floating add button and header, and installs a toolbar whose
 * back arrow finishes the activity.
 */
package app.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.contact.ContactEditActivity;
import call.free.international.phone.callfree.module.contact.ContactListFragment;
import call.free.international.phone.callfree.module.contact.SelectContactActivity;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.widgets.EmptyContentView;

import com.android.contacts.common.list.ContactListFilter;
import com.android.contacts.common.list.ContactEntryListAdapter;
import com.android.contacts.common.list.DefaultContactListAdapter;
import com.safedk.android.utils.Logger;

import constants.PermissionConstants;
import analytics.Analytics;

import java.util.ArrayList;

public class SelectContactFragment extends ContactListFragment<ContactEntryListAdapter> implements EmptyContentView.EmptyContentActionListener {

    private EmptyContentView emptyView;
    private Toolbar toolbar;

    /**
     * The list flags are set in the constructor so they are already in place when the base class
     * builds the list: the profile entry is included and quick-contact badges are off.
     */
    public SelectContactFragment() {
        setAdjustSelectionBoundsEnabled(false);
        setPhotoLoaderEnabled(true);
        setSectionHeaderDisplayEnabled(true);
        setVisibleScrollbarEnabled(true);
        setQuickContactEnabled(false);
        setIncludeProfile(true);
    }

    public static SelectContactFragment newInstance() {
        return new SelectContactFragment();
    }

    @Override
    protected void onRefreshed(int id, long startTime) {
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // This branch only makes the empty view visible; hiding it again when a later load has
        // rows is left to the ListView, which was given it as its empty view in onViewCreated.
        if (data == null || data.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initEmptyView() {
        // Uses the emptyView field, which is only assigned in onViewCreated, so this must run
        // after that assignment.
        super.initEmptyView();
        emptyView.setDescription(R.string.all_contacts_empty);
        emptyView.setActionLabel(R.string.all_contacts_empty_add_contact_action);
    }

    @Override
    public void onEmptyActionClick() {
        ((SelectContactActivity) getActivity()).performCodeWithPermission(new PermissionActivity.PermissionCallback() {
            @Override
            public void allowPermission() {
                Analytics.logEvent("select_contact_allow");
            }

            @Override
            public void hasPermission() {
                // The permission result can arrive after the fragment has been detached; returning
                // early avoids using a null context.
                if (getActivity() == null) {
                    return;
                }

                ArrayList<String> list = new ArrayList<>();
                list.add("");
                startActivityChecked(SelectContactFragment.this, ContactEditActivity.createIntent(getContext(), 0, list, "", 2));
            }

            @Override
            public void noPermission() {
                Analytics.logEvent("select_contact_no");
            }
        }, getResources().getString(R.string.dialog_contact_perm_title), getResources().getString(R.string.dialog_contact_perm_des), getResources().getString(R.string.dialog_contact_perm_grant), true, "select_contact_req", PermissionConstants.CONTACTS_PERMISSIONS);
    }

    // Logs the call and starts the activity only when an intent is given
    private static void startActivityChecked(Fragment fragment, Intent intent) {
        // The log line is written before the null check, so it appears even when no activity is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    @Override
    public String getFragmentTag() {
        return "ContactSelectFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the contact URI stored by the adapter's bindView, so the result identifies
        // the tapped contact without using the position or id.
        Uri uri = (Uri) view.getTag();
        Intent intent = new Intent();
        intent.setData(uri);
        // The caller reads the chosen contact from the data URI of the returned intent.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = (EmptyContentView) view.findViewById(R.id.empty_list_view);
        emptyView.setImage(R.mipmap.empty_contacts);
        emptyView.setDescription(R.string.all_contacts_empty);
        emptyView.setActionClickedListener(this);
        // Registering the empty view lets the list toggle its visibility as the adapter becomes
        // empty or non-empty.
        getListView().setEmptyView(emptyView);
        // The view starts hidden so it does not show before the first load finishes.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected ContactEntryListAdapter createAdapter() {
        // The anonymous subclass exists only to store each row's contact URI as its view tag after
        // normal binding.
        DefaultContactListAdapter adapter = new DefaultContactListAdapter(getActivity(), false) {
            @Override
            protected void bindView(View view, int partition, Cursor cursor, int position) {
                super.bindView(view, partition, cursor, position);
                view.setTag(getContactUri(partition, cursor));
            }
        };
        adapter.setDisplayPhotos(true);
        adapter.setFilter(ContactListFilter.createFilterWithType(-1));
        adapter.setSectionHeaderDisplayEnabled(getDisplayMode());
        return adapter;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_contact, null);
        view.findViewById(R.id.add_contact_floating_button).setVisibility(View.GONE);
        view.findViewById(R.id.header_view).setVisibility(View.GONE);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.select_contact));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_nav_back));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Finishing without calling setResult leaves the default canceled result, so the
                // caller receives no contact.
                getActivity().finish();
            }
        });
        return view;
    }
}

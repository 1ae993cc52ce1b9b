package call.free.international.phone.callfree.module.contact;

import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import call.free.international.phone.callfree.module.internal.BaseFragment;

import com.android.contacts.common.list.ContactEntryListAdapter;

import permission.PermissionUtils;

/**
 * Base of the contact list screens (the Contacts tab and the contact picker). It takes the content
 * view from createContentView (which must hold a ListView with id android:id/list), lets the
 * subclass add list headers, gives the list the adapter from createAdapter and loads the contacts
 * into it through a CursorLoader while the read-contacts permission is held. Without it the list
 * is reported loaded and empty.
 */
public abstract class ContactListFragment<T extends ContactEntryListAdapter> extends BaseFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOADER_ID = 0;

    protected ListView listView;
    private T adapter;
    private long loadStartTime;

    private boolean visibleScrollbarEnabled;
    private boolean sectionHeaderDisplayEnabled;
    private boolean photoLoaderEnabled;
    private boolean quickContactEnabled;
    private boolean includeProfile;
    private boolean adjustSelectionBoundsEnabled;

    public void setVisibleScrollbarEnabled(boolean enabled) {
        visibleScrollbarEnabled = enabled;
    }

    public void setSectionHeaderDisplayEnabled(boolean enabled) {
        sectionHeaderDisplayEnabled = enabled;
    }

    public void setPhotoLoaderEnabled(boolean enabled) {
        photoLoaderEnabled = enabled;
    }

    public void setQuickContactEnabled(boolean enabled) {
        quickContactEnabled = enabled;
    }

    public void setIncludeProfile(boolean include) {
        includeProfile = include;
    }

    public void setAdjustSelectionBoundsEnabled(boolean enabled) {
        adjustSelectionBoundsEnabled = enabled;
    }

    /** Whether the adapter shows letter section headers. */
    protected boolean getDisplayMode() {
        return sectionHeaderDisplayEnabled;
    }

    public ListView getListView() {
        return listView;
    }

    protected abstract T createAdapter();

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    /** Called before the adapter is set, so headers can still be added to the list. */
    protected void onCreateListHeader(LayoutInflater inflater, ViewGroup container) {
    }

    /** A row click, with the position counted without the list's header views. */
    protected void onListItemClick(int position, long id) {
    }

    /** After each load, with the loader id and when (elapsedRealtime) the load was started. */
    protected void onRefreshed(int id, long startTime) {
    }

    /** After each load, before the subclass sees the rows: sets the empty view's texts. */
    protected void initEmptyView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container);
        listView = view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setVerticalScrollBarEnabled(visibleScrollbarEnabled);
        onCreateListHeader(inflater, listView);
        adapter = createAdapter();
        adapter.setDisplayPhotos(photoLoaderEnabled);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        startLoading(false);
    }

    /** Queries the contacts again, for example once the permission has been granted. */
    public void reloadContacts() {
        startLoading(true);
    }

    private void startLoading(boolean restart) {
        loadStartTime = SystemClock.elapsedRealtime();
        if (!PermissionUtils.hasReadContactsPermission(getContext())) {
            onLoadFinished(null, null);
            return;
        }
        if (restart) {
            LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
        } else {
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(requireContext());
        adapter.configureLoader(loader);
        return loader;
    }

    /** loader is null when the list was not loaded for lack of the permission. */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        initEmptyView();
        onRefreshed(loader == null ? LOADER_ID : loader.getId(), loadStartTime);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick(position - listView.getHeaderViewsCount(), id);
    }
}

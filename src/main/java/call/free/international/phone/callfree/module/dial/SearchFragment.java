/*
 * One loader (id 0) is restarted for each query and feeds PhoneNumberSearchAdapter, and the empty
 * view shows when the adapter ends up with no rows. A query can arrive before the view exists. It
 * is then kept in queryString, handed to the adapter in onCreateView and run in onViewCreated. A
 * tap is handled according to the adapter's section for that row.
 */
package call.free.international.phone.callfree.module.dial;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.calls.ContactSearchLoader;
import app.calls.PhoneNumberSearchAdapter;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.contact.ContactEditActivity;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import util.DateFormatter;

import java.util.ArrayList;

/**
 * The dial page's search while digits are typed: contacts and call-log numbers that contain them
 * (ContactSearchLoader), and rows to make a contact of or message the full typed number. A
 * tapped match is handed to the dial page to be called (messenger_jump 5).
 */
public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    private PhoneNumberSearchAdapter adapter;
    private View emptyView;
    /**
     * Never null. An empty string means no search is started when the view is created.
     */
    private String queryString = "";
    /**
     * Set by the dial page apart from the query, and read only by the two shortcut rows.
     */
    private String fullNumber = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_search_fragment, container, false);
        adapter = new PhoneNumberSearchAdapter(getContext());
        adapter.setQueryString(queryString);
        ListView list = view.findViewById(R.id.search_list);
        emptyView = view.findViewById(R.id.search_empty);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs a query that was set before the view existed. An empty query starts no load.
        if (!TextUtils.isEmpty(queryString)) {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    /**
     * Searches for the typed digits. delaySelection is kept for the dialpad's call; the list has
     * no selection to keep.
     */
    public void setQueryString(String query, boolean delaySelection) {
        queryString = query == null ? "" : query;
        // Before onCreateView there is no adapter, so the query is only stored and onViewCreated
        // runs it later.
        if (adapter == null) {
            return;
        }
        adapter.setQueryString(queryString);
        // restartLoader, not initLoader, so each new query throws away the previous load and its
        // results.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /** The typed number with its area code, for the shortcut rows. */
    public void setFullNumber(String number) {
        fullNumber = number == null ? "" : number;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ContactSearchLoader loader = new ContactSearchLoader(getContext());
        // The adapter writes its current query into the loader, which is why setQueryString
        // updates the adapter before restarting.
        adapter.updateLoaderQuery(loader);
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // getCount is read after the swap, so the empty view matches the new rows.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int section = adapter.getSectionAt(position);
        // Section 0 opens the contact editor with fullNumber as its only number, section 1 opens a
        // message to fullNumber, and any other section is a matching number.
        if (section == 0) {
            ArrayList<String> numbers = new ArrayList<>();
            numbers.add(fullNumber);
            startActivity(ContactEditActivity.createIntent(getContext(), 0, numbers, "", 2));
        } else if (section == 1) {
            Intent intent = DateFormatter.createMessageIntent(getContext(), fullNumber);
            // createMessageIntent can return null, and then the tap does nothing.
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            String number = adapter.getNumber(position);
            // A match with no number posts nothing.
            if (!TextUtils.isEmpty(number)) {
                EventMessenger.post("messenger_jump", ValueBox.of(5, number));
            }
        }
    }
}

/*
 * Shows call-log rows loaded off the main thread. The constructor stores the filters in the
 * arguments Bundle. onCreateView builds the CallLogRecords adapter, and onResume registers the
 * delete receiver and calls load. load cancels any running LoadTask and starts a new one. That
 * task turns the arguments into a selection, queries CallLogDao.callLogUri, and builds the rows.
 * showRows then fills the adapter, toggles the empty view and refreshes the host's menu.
 */
package calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calllog.CallLogDao;
import app.calls.CallLogRecords;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.FragmentDial;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the app's call log, newest first: all calls (type -1) or one call type (3 missed),
 * optionally only the newest rows and only calls after a date. It reloads on resume and on the
 * "pref_key_delete_calllog_broadcast" that the delete actions send.
 */
public class CallLogFragment extends Fragment {
    /**
     * The filters live in the arguments Bundle, so they survive when the fragment is re-created
     * through the no-argument constructor.
     */
    private static final String ARG_CALL_TYPE = "call_type";
    private static final String ARG_LIMIT = "limit";
    private static final String ARG_DATE_LIMIT = "date_limit";

    /**
     * records is created in onCreateView and is null before the first view exists.
     */
    private CallLogRecords records;
    private View emptyView;
    private LoadTask loadTask;
    /**
     * A single receiver instance is kept, so the same object is registered in onResume and
     * unregistered in onPause.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    public CallLogFragment() {
    }

    public CallLogFragment(int callType) {
        // -1 and 0 turn off the row limit and the date filter.
        this(callType, -1, 0L);
    }

    /**
     * limit is the most rows shown (-1: all), dateLimit the time in ms after which calls are shown
     * (0: all).
     */
    public CallLogFragment(int callType, int limit, long dateLimit) {
        Bundle args = new Bundle();
        args.putInt(ARG_CALL_TYPE, callType);
        args.putInt(ARG_LIMIT, limit);
        args.putLong(ARG_DATE_LIMIT, dateLimit);
        setArguments(args);
    }

    public CallLogRecords getRecords() {
        return records;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_log_fragment, container, false);
        records = new CallLogRecords(getContext());
        RecyclerView list = view.findViewById(R.id.call_log_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(records);
        emptyView = view.findViewById(R.id.call_log_empty);
        // On the dial page a tap on the empty log brings the dialpad up.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() instanceof FragmentDial) {
                    ((FragmentDial) getParentFragment()).onClickCalllogEmptyViewEvent();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("pref_key_delete_calllog_broadcast");
        // RECEIVER_NOT_EXPORTED, which takes this overload from API 33, keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(deleteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(deleteReceiver, filter);
        }
        // Reloading on every resume picks up deletions broadcast while the fragment was paused and
        // unregistered.
        load();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume. Unregistering a receiver that is not
        // registered would throw.
        getContext().unregisterReceiver(deleteReceiver);
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so a destroyed view receives no rows.
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    private void load() {
        if (loadTask != null) {
            // Cancelling keeps an older, slower load from overwriting the result of this newer
            // one.
            loadTask.cancel(true);
        }
        // The arguments are handed over here on the main thread, and the task reads them in its
        // constructor.
        loadTask = new LoadTask(getContext().getApplicationContext(), getArguments());
        // The thread-pool executor lets this query run without waiting behind other AsyncTasks on
        // the serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showRows(List<CallLogRecords.Row> rows) {
        // If the view has already been destroyed, the rows are dropped.
        if (getView() == null) {
            return;
        }
        records.setRows(rows);
        // isEmpty is checked after setRows, so it reflects the new rows.
        emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        // The host's menu (delete all) depends on whether there are records.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, List<CallLogRecords.Row>> {
        private final Context context;
        private final int callType;
        private final int limit;
        private final long dateLimit;

        LoadTask(Context context, Bundle args) {
            this.context = context;
            // Missing arguments fall back to all types, no limit and all dates.
            this.callType = args == null ? -1 : args.getInt(ARG_CALL_TYPE, -1);
            this.limit = args == null ? -1 : args.getInt(ARG_LIMIT, -1);
            this.dateLimit = args == null ? 0L : args.getLong(ARG_DATE_LIMIT, 0L);
        }

        @Override
        protected List<CallLogRecords.Row> doInBackground(Void... params) {
            StringBuilder selection = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList<>();
            // A negative type such as -1 adds no type filter.
            if (callType >= 0) {
                selection.append("type = ?");
                selectionArgs.add(String.valueOf(callType));
            }
            if (dateLimit > 0) {
                // For example, type 3 with dateLimit 1000 gives "type = ? AND date > ?" with args
                // {"3","1000"}.
                selection.append(selection.length() > 0 ? " AND " : "").append("date > ?");
                selectionArgs.add(String.valueOf(dateLimit));
            }
            Cursor cursor = null;
            try {
                // With no filters, the selection is null and the args array is empty.
                cursor = context.getContentResolver().query(CallLogDao.callLogUri, null,
                        selection.length() > 0 ? selection.toString() : null,
                        selectionArgs.toArray(new String[0]), "date DESC");
                if (cursor == null) {
                    return new ArrayList<>();
                }
                // The row limit is handed to buildRows rather than put in the SQL.
                return CallLogRecords.buildRows(context, cursor, limit);
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            } finally {
                // The cursor is closed whether buildRows returned or threw.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onPostExecute(List<CallLogRecords.Row> rows) {
            // onPostExecute runs on the main thread, where showRows may touch views.
            showRows(rows);
        }
    }
}

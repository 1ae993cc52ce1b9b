/*
 * Shows the messages of one conversation, limited to rows with sms_type '2', and lets the user
 * select and delete them. onCreate finds the Conversation from saved state or intent extras and
 * builds an adapter with no cursor. onStart then starts an async query with token 9527, and
 * ThreadQueryHandler.onQueryDone puts the result into the adapter and scrolls to a chosen message
 * or to the end. To delete, the selected rows become MessageItems, DeleteClickListener fills
 * pendingDeleteItems and pendingLastMsgId on the UI thread, and DeleteTask queues one async delete
 * per item; each finished delete starts a 9528 check query. ProgressHandler and DeleteTask hold
 * the activity through weak references and do nothing once it has been collected.
 */
package com.prinono.callfree.modules.msg.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import call.free.international.phone.call.R;

import base.util.log.Logger;
import com.prinono.callfree.dao.CallLogDao;
import com.prinono.callfree.external.views.ChangedListView;
import com.prinono.callfree.util.AppPreferences;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.widget.CursorListAdapter;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.message.list.MessageColumns;
import com.prinono.callfree.modules.message.list.MessageListAdapter;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.data.ContactInfo;
import com.prinono.callfree.modules.msg.data.ContactList;
import com.prinono.callfree.modules.msg.data.Conversation;
import com.prinono.callfree.modules.msg.data.MessageItem;
import com.prinono.callfree.modules.msg.ui.ActionBarCallback;
import com.prinono.callfree.modules.msg.ui.MsgActionBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PushViewActivity extends BaseActivity {

    private static final String TAG = "PushViewActivity";
    private ChangedListView listView;
    private MessageListAdapter adapter;
    /**
     * Index of the last row that the smooth branch of smoothScrollToEnd scrolled to. A call with
     * no height change still scrolls when the last row index differs from this value.
     */
    private int lastSmoothScrollPosition;
    private Conversation thread;
    /**
     * Holds the message id of the last row from the previous 9527 result, not a thread id.
     * onQueryDone skips the forced scroll when the new last row has the same id, and onDeleteDone
     * sets it to 0 after deleting that row.
     */
    private long lastLoadedThreadId;
    private ThreadQueryHandler queryHandler;
    private ContentResolver contentResolver;
    private Dialog progressDialog;
    private ProgressHandler handler;
    /**
     * Shared by the UI thread, which fills it in DeleteClickListener, and DeleteTask, which reads
     * it in the background and clears it in onPostExecute.
     */
    private List<MessageItem> pendingDeleteItems = new ArrayList<>();
    /**
     * Message id of the cursor's last row when a delete was confirmed, or null when the cursor was
     * missing or empty; DeleteTask compares each item against it.
     */
    private Long pendingLastMsgId;
    MsgActionBar actionBar;
    private ActionBarCallback actionBarCallback;
    private ViewGroup rootView;

    /**
     * Registered on the app's shared preferences only between onResume and onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceListener(this);
    private final MessageListAdapter.SelectionListener selectionListener = new SelectionListenerImpl(this);

    /**
     * Runs before loadThread because loadThread sets the title through actionBar, and both menu
     * callbacks forward to it.
     */
    private void setupActionBar() {
        actionBar = new MsgActionBar(this);
        setActionBarCallback(actionBar);
    }

    @Override
    public void onBackPressed() {
        // In edit mode without an active selection mode, back leaves edit mode and clears the
        // selection marks instead of closing. setActionBarStatus does nothing on an empty list,
        // but the item status is reset either way.
        if (this.adapter.getActionBarStatus() == UIConstant.ActionBarStatus.edit && !isSelectionMode()) {
            setActionBarStatus(UIConstant.ActionBarStatus.normal);
            adapter.setItemStatus(UIConstant.ItemStatus.unselect);
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the handler and action bar must exist before loadThread, which may call
        // finish when no conversation can be found. initViews builds the adapter with no data, and
        // rows arrive later from the query started in onStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_view);
        handler = new ProgressHandler(this);
        setupActionBar();
        loadThread(savedInstanceState);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflates the push menu and then lets the action bar adjust it; returning true shows the
        // menu.
        getMenuInflater().inflate(R.menu.push_list_menu, menu);
        actionBar.onCreateMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Hands the adapter a null cursor in place of the loaded one when the activity is
            // destroyed.
            adapter.changeCursor(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        List<Integer> integers = new ArrayList<>();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same test as onBackPressed, but this path leaves the item status untouched.
                if (this.adapter.getActionBarStatus() == UIConstant.ActionBarStatus.edit && !isSelectionMode()) {
                    setActionBarStatus(UIConstant.ActionBarStatus.normal);
                    adapter.notifyDataSetChanged();
                } else {
                    finish();
                }
                break;
            case R.id.push_menu_select_item:
                // Cycles the select-all state: select turns into unselect, and unselect into
                // select. For empty, it chooses unselect when every row is already selected and
                // select otherwise; for example, 5 rows with all 5 selected gives unselect, and 3
                // of 5 gives select.
                UIConstant.ItemStatus status = adapter.getItemStatus();
                switch (status) {
                    case select:
                        adapter.setItemStatus(UIConstant.ItemStatus.unselect);
                        break;
                    case empty:
                        if (adapter.getCount() == adapter.getSelectedPositions().size()) {
                            adapter.setItemStatus(UIConstant.ItemStatus.unselect);
                        } else {
                            adapter.setItemStatus(UIConstant.ItemStatus.select);
                        }
                        break;
                    case unselect:
                        adapter.setItemStatus(UIConstant.ItemStatus.select);
                        break;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.push_menu_delete_item:
                integers.clear();
                // Each selected position becomes a MessageItem read from its cursor row; positions
                // whose cursor fails CallLogDao.isValid are dropped.
                integers.addAll(adapter.getSelectedPositions());
                List<MessageItem> selectedItems = new ArrayList<>();
                for (int i : integers) {
                    Cursor cursor = (Cursor) adapter.getItem(i);
                    if (CallLogDao.isValid(cursor)) {
                        MessageItem msgItem = adapter.getMessageItem(cursor);
                        selectedItems.add(msgItem);
                    }
                }
                // The confirm dialog appears only when at least one valid row was found. The edit
                // state below is reset right away, without waiting for the user's answer.
                if (selectedItems.size() > 0) {
                    showDeleteConfirmDialog(new DeleteClickListener(selectedItems));
                }
                if (!isSelectionMode()) {
                    setActionBarStatus(UIConstant.ActionBarStatus.normal);
                    adapter.setItemStatus(UIConstant.ItemStatus.unselect);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Listeners are removed here and restored in onResume, so list clicks and preference
        // changes reach the activity only while it is in the foreground.
        super.onPause();
        clearListeners();
        unregisterPreferenceListener();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        actionBar.onPrepareMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPreferenceListener();
        setListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the conversation and starts the 9527 message query each time the activity
        // becomes visible.
        thread.refresh();
        requery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending main query started by requery, so its result is not applied while
        // the activity is hidden.
        queryHandler.cancelQuery(9527);
    }

    private void clearListeners() {
        listView.setRecyclerListener(null);
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
    }

    private boolean isSelectionMode() {
        return actionBar.isSelectionMode();
    }

    final void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already at the top of the stack instead
        // of creating another; this screen then finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void registerPreferenceListener() {
        AppPreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    private void initViews() {
        rootView = (ViewGroup) findViewById(R.id.push_view_root_view);
        listView = (ChangedListView) findViewById(R.id.push_list_view);
        listView.setDivider(null);

        // The optional highlight extra becomes a quoted, case-insensitive pattern anchored at a
        // word boundary, so characters such as '.' match literally. For example, 'ab.c' matches
        // 'AB.C' at the start of a word but not 'abxc'.
        final String highlightString = getIntent().getStringExtra("highlight");
        final Pattern highlight = highlightString == null ?
                null :
                Pattern.compile("\\b" + Pattern.quote(highlightString), Pattern.CASE_INSENSITIVE);

        adapter = new MessageListAdapter(this, null, highlight);

        adapter.setSelectionListener(selectionListener);

        listView.setAdapter(adapter);
        if (!listView.isLongClickable()) {
            listView.setLongClickable(true);
        }

        listView.setOnSizeChangedListener(new SizeChangeListener(this));
    }

    private void setListeners() {
        // Called from onResume to undo clearListeners. New click handlers are created on each
        // resume.
        listView.setRecyclerListener(adapter);
        listView.setOnItemLongClickListener(new LongClickListener(this));
        listView.setOnItemClickListener(new ClickListener(this));
    }

    final void requery() {
        // Main load path. It always uses token 9527, which onQueryDone treats as a full reload
        // into the adapter.
        queryMessages(9527);
    }

    private void unregisterPreferenceListener() {
        AppPreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    private void queryMessages(int token) {
        Uri queryUri = thread.getUri();
        // Returns quietly when the conversation has no URI, and the adapter keeps whatever it
        // shows.
        if (queryUri == null) {
            return;
        }

        long threadId = thread.getThreadId();
        // Any earlier query with the same token is cancelled first, so a newer request replaces an
        // older one that is still pending. The thread id passed with the query is what onQueryDone
        // later compares with the current conversation.
        queryHandler.cancelQuery(token);
        try {
            queryHandler.startMessageQuery(token, threadId, queryUri, MessageColumns.PROJECTION, "sms_type = '2' ", null, null);
        } catch (UnsupportedOperationException exp) {
            // Failures to start the query are only logged; the adapter then keeps its previous
            // cursor.
            Logger.error("", "UnsupportedOperationException happens: " + exp.getMessage());
        } catch (SQLiteException ex) {
            Logger.error(TAG, "SQLiteException happens query: " + ex.getMessage());
        } catch (IllegalArgumentException iex) {
            Logger.error(TAG, "IllegalArgumentException happens query: " + iex.getMessage());
        }
    }

    protected void setActionBarStatus(UIConstant.ActionBarStatus bs) {
        CursorListAdapter la = this.adapter;
        // Changes the adapter status only when the list has at least one row, so edit mode is
        // neither entered nor left on an empty list.
        if (la != null && la.getCount() > 0) {
            this.adapter.setActionBarStatus(bs);
        }
    }

    public void setActionBarCallback(ActionBarCallback callback) {
        this.actionBarCallback = callback;
    }

    private void setTitle(String title) {
        actionBar.setTitle(title);
    }

    /**
     * Scrolls to the last row after new data. newMessage forces a scroll; listSizeChange is a
     * change in list height in pixels, and onQueryDone always passes 0.
     */
    final void smoothScrollToEnd(boolean newMessage, int listSizeChange) {

        int lastItemVisible = listView.getLastVisiblePosition();
        int lastItemInList = adapter.getCount() - 1;
        // Either index is -1 before rows are laid out or when the adapter is empty; nothing is
        // scrolled then.
        if (lastItemVisible < 0 || lastItemInList < 0) {
            if (Logger.isLoggable("Mms", Log.VERBOSE)) {
                Logger.debug(TAG, "smoothScrollToEnd: lastItemVisible=" +
                        lastItemVisible + ", lastItemInList=" + lastItemInList + ", mMsgListView not ready");
            }
            return;
        }

        // getChildAt takes an index among the visible children, so the adapter position is made
        // relative to the first visible row.
        View lastChildVisible =
                listView.getChildAt(lastItemVisible - listView.getFirstVisiblePosition());

        int lastVisibleItemBottom = 0;
        int lastVisibleItemHeight = 0;
        if (lastChildVisible != null) {
            lastVisibleItemBottom = lastChildVisible.getBottom();
            lastVisibleItemHeight = lastChildVisible.getHeight();
        }

        if (Logger.isLoggable("Mms", Log.VERBOSE)) {
            Logger.debug(TAG, "smoothScrollToEnd newPosition: " + lastItemInList +
                    " mLastSmoothScrollPosition: " + lastSmoothScrollPosition +
                    " first: " + listView.getFirstVisiblePosition() +
                    " lastItemVisible: " + lastItemVisible +
                    " lastVisibleItemBottom: " + lastVisibleItemBottom +
                    " lastVisibleItemBottom + listSizeChange: " +
                    (lastVisibleItemBottom + listSizeChange) +
                    " mMsgListView.getHeight() - mMsgListView.getPaddingBottom(): " +
                    (listView.getHeight() - listView.getPaddingBottom()) +
                    " listSizeChange: " + listSizeChange);
        }

        int listHeight = listView.getHeight();
        // True when the last visible row is taller than the whole list, for example a 900px row in
        // an 800px list.
        boolean lastItemTooTall = lastVisibleItemHeight > listHeight;

        // Scroll for a new message, when the list changed and the last item still fits,
        // or when the last item is visible but taller than the list.
        if (newMessage ||
                ((listSizeChange != 0 || lastItemInList != lastSmoothScrollPosition) &&
                        (lastVisibleItemBottom + listSizeChange <=
                                listHeight - listView.getPaddingBottom())) ||
                (lastItemTooTall && lastItemInList == lastItemVisible)) {

            // Rows between the last visible row and the true last row; for example, last visible
            // 40 and last 65 give 25, which takes the jump branch below.
            int delta = lastItemInList - lastItemVisible;
            // A height change over 200px is treated as the keyboard opening or closing, and the
            // list jumps at once. For a tall row, setSelectionFromTop lines up the row's bottom
            // with the list's bottom: an 800px list and a 900px row give an offset of -100.
            if (Math.abs(listSizeChange) > 200) {
                if (Logger.isLoggable("Mms", Log.VERBOSE)) {
                    Logger.debug(TAG, "keyboard state changed. setSelection=" + lastItemInList +
                            " lastItemTooTall " + lastItemTooTall);
                }
                if (lastItemTooTall) {
                    listView.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
                } else {
                    listView.setSelection(lastItemInList);
                }
            } else if (delta > 20) {
                // The number of new messages is too big for smooth scroll.  Just jump to the
                // bottom.
                if (Logger.isLoggable("Mms", Log.VERBOSE)) {
                    Logger.debug(TAG, "too many to scroll, setSelection=" + lastItemInList);
                }
                listView.setSelection(lastItemInList);
            } else {
                if (Logger.isLoggable("Mms", Log.VERBOSE)) {
                    Logger.debug(TAG, "smooth scroll to " + lastItemInList +
                            " lastItemTooTall " + lastItemTooTall);
                }
                if (lastItemTooTall) {
                    listView.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
                } else {
                    listView.smoothScrollToPosition(lastItemInList);
                }
                // Only the smooth branch records the position. After a jump the old value stays,
                // so a later call with an unchanged list can still pass the change test.
                lastSmoothScrollPosition = lastItemInList;
            }
        }
    }

    /**
     * Picks the conversation in this order: saved 'recipients' state, then a positive 'thread_id'
     * extra, then the intent data URI, then the 'address' extra; with none of these the activity
     * finishes. The restored path returns before setTitle, so no title is set there.
     */
    private void loadThread(Bundle savedInstanceState) {
        contentResolver = getContentResolver();
        // Created first because every query and delete in this activity goes through this handler.
        queryHandler = new ThreadQueryHandler(contentResolver);

        Intent intent = getIntent();

        if (savedInstanceState != null) {
            // When restoring from saved state, the intent's action is replaced with ACTION_VIEW
            // before anything else is read.
            setIntent(getIntent().setAction(Intent.ACTION_VIEW));
            String recipients = savedInstanceState.getString("recipients");
            if (!TextUtils.isEmpty(recipients)) {
                thread = Conversation.fromRecipients(this,
                        ContactList.fromDelimited(recipients, false, true), false);
                return;
            }
        }

        // A missing extra defaults to 0, so a missing or non-positive id falls through to the URI
        // and address cases.
        long threadId = intent.getLongExtra("thread_id", 0);
        if (threadId > 0) {
            thread = Conversation.fromThreadId(this, threadId, false);
        } else {
            Uri intentData = intent.getData();
            if (intentData != null) {
                // try to get thread id from the data supplied
                thread = Conversation.fromUri(this, intentData, false);
            } else {
                String address = intent.getStringExtra("address");
                if (TextUtils.isEmpty(address)) {
                    finish();
                    return;
                }
                thread = Conversation.fromRecipients(this, ContactList.fromDelimited(address, false, true), false);
            }
        }
        setTitle(thread.getRecipients().joinWith(", "));
    }

    /**
     * Runs the runnable at once on the caller's thread; no handler or executor is involved.
     */
    private void runNow(Runnable runnable) {
        runnable.run();
    }

    /**
     * Uses the looper of the thread that builds it, the main thread in onCreate. Message 0 is the
     * only message it handles, and DeleteTask sends it when all deletes have been issued.
     */
    private static class ProgressHandler extends Handler {
        WeakReference<PushViewActivity> activityRef;

        ProgressHandler(PushViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PushViewActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (msg.what == 0) {
                try {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        // The dialog is dismissed, and any exception is logged
                        // so a closing window cannot crash the handler.
                        activity.progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "hide dialog exception.");
                }
            }
        }
    }


    /**
     * doInBackground only issues the delete requests through queryHandler, and onDeleteDone
     * reports each finished delete on its own. onPostExecute then resets item status, hides the
     * progress dialog through message 0 and empties pendingDeleteItems.
     */
    private static class DeleteTask extends AsyncTask<Void, Void, Void> {
        WeakReference<PushViewActivity> activityRef;

        DeleteTask(PushViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PushViewActivity activity = activityRef.get();
            if (activity != null) {
                activity.adapter.setItemStatus(UIConstant.ItemStatus.unselect);
                activity.handler.sendEmptyMessage(0);
                activity.pendingDeleteItems.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            PushViewActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            List<MessageItem> items = activity.pendingDeleteItems;
            Long lastMsgId = activity.pendingLastMsgId;
            for (MessageItem item : items) {
                Boolean isLast = false;
                // Compare the last row's message id, read on the UI thread, with this item. The
                // result travels as the delete cookie, and onDeleteDone uses it to reset the
                // scroll state.
                if (lastMsgId != null && lastMsgId == item.msgId) {
                    isLast = true;
                }
                // Unlocked items get the 'locked=0' where clause; a locked item is deleted with no
                // clause. Each request uses token 9700 with isLast as its cookie.
                String where = item.locked ? null : "locked=0";
                try {
                    activity.queryHandler.startMessageDelete(9700,
                            isLast, item.messageUri, where, null);
                } catch (UnsupportedOperationException exp) {
                    Logger.error("", "UnsupportedOperationException happens: " + exp.getMessage());
                } catch (SQLiteException ex) {
                    Logger.error(TAG, "SQLiteException " + ex.getMessage());
                } catch (IllegalArgumentException iex) {
                    Logger.error(TAG, "IllegalArgumentException " + iex.getMessage());
                }

            }
            return null;
        }
    }

    /**
     * Runs when the user confirms. Locked items are left out of pendingDeleteItems, and the
     * caller's list is emptied. The last row's id is captured so DeleteTask can spot the item that
     * was last in the list, and then the task runs on the shared thread pool.
     */
    public class DeleteClickListener implements DialogInterface.OnClickListener {
        private List<MessageItem> items;

        public DeleteClickListener(List<MessageItem> items) {
            this.items = items;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            progressDialog = DialogUtils.createProgressDialog((Context) PushViewActivity.this,
                    PushViewActivity.this.getString(R.string.deleting));
            // createProgressDialog may return null, in which case no dialog is shown and
            // ProgressHandler finds nothing to dismiss.
            if (progressDialog != null) {
                progressDialog.show();
            }
            pendingDeleteItems.clear();
            for (MessageItem item : items) {
                if (!item.locked) {
                    pendingDeleteItems.add(item);
                }
            }
            items.clear();
            pendingLastMsgId = null;
            Cursor cursor = adapter.getCursor();
            if (cursor != null && cursor.moveToLast()) {
                // column 1 holds the message id
                pendingLastMsgId = cursor.getLong(1);
            }
            DeleteTask deleteTask = new DeleteTask(PushViewActivity.this);
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showDeleteConfirmDialog(DeleteClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The locked-message checkbox in the shared layout is hidden. The dialog offers Delete,
        // which runs the listener, and Cancel, which only closes it; back also dismisses it.
        View content = LayoutInflater.from(this).inflate(R.layout.confirm_delete_dialog, null);
        CheckBox del_locked_msg = (CheckBox) content.findViewById(R.id.delete_locked_msg_checkbox);
        del_locked_msg.setVisibility(View.GONE);
        builder.setCancelable(true);
        builder.setView(content);
        builder.setPositiveButton(R.string.delete,
                listener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();

    }


    /**
     * An inner class, so its callbacks can reach the activity's adapter, list and conversation.
     * Tokens: 9527 is a full load, 9528 a check after a delete, 9700 a single message delete, and
     * 1801 a delete treated as clearing the whole conversation.
     */
    final class ThreadQueryHandler extends Conversation.ConversationQueryHandler {
        public ThreadQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onDeleteDone(int token, Object cookie, int result) {
            super.onDeleteDone(token, cookie, result);
            // 1801 first zeroes the message count and then falls into 9700, so both apply the
            // isLast cookie check.
            switch (token) {
                case 1801:
                    thread.setMessageCount(0);
                    // fall through
                case 9700:
                    if (cookie instanceof Boolean) {
                        boolean isLast = (boolean) cookie;
                        if (isLast) {
                            lastLoadedThreadId = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
            // After a single delete, a 9528 query checks whether the conversation still has rows.
            // After 1801, contact caches are invalidated, all conversations are reloaded and the
            // screen closes.
            switch (token) {
                case 9700:
                    queryMessages(9528);
                    break;
                case 1801:
                    ArrayList<ContactInfo> contacts = thread.getRecipients();
                    if (contacts != null) {
                        for (ContactInfo contact : contacts) {
                            contact.invalidate();
                        }
                    }
                    Conversation.reloadAll(getApplicationContext());
                    finish();
                    break;
            }
        }

        @Override
        protected void onQueryDone(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case 9527:
                    long threadId = (Long) cookie;
                    if (threadId != thread.getThreadId()) {
                        if (cursor != null) {
                            cursor.close();
                        }

                        // The result belongs to another thread; query the current one again.
                        requery();
                        return;
                    }

                    // When select_id is given, the scan compares it with column 1 of each row and
                    // stops at the first match; a match at row 7 selects position 7 instead of
                    // scrolling to the end.
                    long selectId = getIntent().getLongExtra("select_id", -1);

                    int newSelectedItemPos = -1;
                    if (selectId != -1 && cursor != null) {
                        // Rewinds the cursor so moveToNext starts at row 0, whatever position it
                        // was left at.
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            if (cursor.getLong(1) == selectId) {
                                newSelectedItemPos = cursor.getPosition();
                                break;
                            }
                        }
                    }

                    // The adapter must take the new cursor before setSelection or
                    // smoothScrollToEnd run, because both use the adapter's count.
                    adapter.changeCursor(cursor);

                    if (newSelectedItemPos != -1) {
                        listView.setSelection(newSelectedItemPos);
                    } else {
                        boolean scrollToEnd = true;
                        // An empty result keeps id 0. When the last row's id equals the one from
                        // the previous load, for example 42 both times after a refresh in onStart,
                        // newMessage is false and smoothScrollToEnd scrolls only if its own tests
                        // pass.
                        long id = 0;
                        int count = adapter.getCount();
                        if (cursor != null && count > 0) {
                            try {
                                cursor.moveToLast();
                                id = cursor.getLong(1);
                            } catch (Exception e) {
                                // If reading the last row fails, the whole load is started again.
                                requery();
                                return;
                            }
                        }
                        if (id == lastLoadedThreadId) {
                            scrollToEnd = false;
                        }

                        smoothScrollToEnd(scrollToEnd, 0);

                        lastLoadedThreadId = id;
                    }

                    // The message count follows the adapter row count, and the menu is rebuilt to
                    // match the new list.
                    thread.setMessageCount(adapter.getCount());
                    invalidateOptionsMenu();
                    break;
                case 9528:
                    // The cookie is used as a thread id. When a positive id leaves no rows, that
                    // conversation is cleared and ReloadRunnable runs at once. The cursor is used
                    // only for its count and is closed whenever it is not null.
                    long headMessageId = (Long) cookie;

                    if (cursor == null) {
                        return;
                    }

                    if (headMessageId > 0 && cursor.getCount() == 0) {
                        Conversation conversation = Conversation.fromThreadId(PushViewActivity.this, headMessageId, false);
                        if (conversation != null) {
                            conversation.clear();
                        }
                        runNow(new ReloadRunnable(this));
                    }

                    cursor.close();
                    break;
                default:
                    break;
            }

        }
    }
}

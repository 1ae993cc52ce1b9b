/*
 * Lists the messages of one conversation whose sms_type is '2', lets the user multi-select and
 * delete them, and opens the main screen once the thread is empty. onCreate resolves the
 * conversation from saved recipients, a thread id, a data URI or an address extra, and
 * PushQueryHandler queries it on every start. onQueryComplete swaps the adapter cursor, then jumps
 * to a requested message or scrolls to the bottom. For deletion, the menu opens a confirm dialog
 * and MarkLockedTask issues one delete per message; each completed delete triggers a requery with
 * MESSAGE_DELETE_TOKEN, and PushViewHandler dismisses the progress dialog on the UI thread.
 */
package call.free.international.phone.callfree.module.message.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import androidx.cursoradapter.widget.CursorAdapter;

import app.calllog.ContactHelper;
import app.conversation.ui.HighlightMessageAdapter;
import conversation.MessageColumns;
import app.messaging.Contact;
import messaging.Conversation;
import app.messaging.RecipientList;
import app.messaging.SmsMessage2;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.adapter.item.PushListItemView;
import call.free.international.phone.callfree.module.message.ui.ActionBarHelper;
import call.free.international.phone.callfree.module.message.ui.MenuHelper;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.module.widgets.ChangedListView;
import call.free.international.phone.callfree.tools.DialogUtils;

import com.safedk.android.utils.Logger;

import app.conversation.mode.ItemMode;
import app.conversation.mode.SelectAllState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PushViewActivity extends PermissionActivity {

    /**
     * Tokens tag each asynchronous operation so onQueryComplete and onDeleteComplete can tell
     * which request a result belongs to; the values must stay distinct.
     */
    private static final int QUERY_MESSAGE_TOKEN = 9527;
    private static final int MESSAGE_DELETE_TOKEN = 9528;
    private static final int QUERY_MARK_READ_TOKEN = 1801;
    private static final int QUERY_MARK_LOCKED_MESSAGE_TOKEN = 9700;
    /**
     * Index in MessageColumns.PROJECTION read as the message row id, both for the select_id lookup
     * and for tracking the last row.
     */
    private static final int COLUMN_ID = 1;
    /**
     * Delete selection that limits removal to rows whose locked column is 0, so locked messages
     * survive a delete.
     */
    private static final String SQL_FILTER_LOCKED = "locked=0";

    private MenuHelper menuHelper;

    private ChangedListView listView;

    private ActionBarHelper actionBarHelper;

    private HighlightMessageAdapter adapter;

    private Conversation conversation;

    private ContentResolver contentResolver;


    /**
     * Index of the last list item at the last smooth or aligned scroll; scrollToBottom compares it
     * with the current last index to tell whether the list grew.
     */
    private int lastScrollPosition;

    /**
     * Loading dialog shown while deletes are issued; PushViewHandler or onDestroy dismisses it.
     */
    private Dialog progressDialog;
    private PushViewHandler handler;

    /**
     * Non-secure messages chosen for deletion: filled on the UI thread by the confirm listener,
     * read by MarkLockedTask in the background, and cleared in its onPostExecute.
     */
    private List pendingItems = new ArrayList();
    /**
     * Id of the last shown row, read on the UI thread before MarkLockedTask starts; null if none.
     */
    private Long pendingLastRowId;
    /**
     * Despite its name, holds the row id of the last message after the previous query; a changed
     * value makes the next scroll smooth, and deleting the last row resets it to 0.
     */
    private long lastThreadId;
    private ViewGroup rootView;

    /**
     * Requeries whenever the adapter reports changed data; a cleared adapter needs no action here.
     */
    private final HighlightMessageAdapter.AdapterChangeListener adapterListener = new HighlightMessageAdapter.AdapterChangeListener() {
        @Override
        public void onDataChanged(HighlightMessageAdapter adapter) {
            queryMessages();
        }

        @Override
        public void onDataCleared(HighlightMessageAdapter adapter) {
        }
    };
    private PushQueryHandler queryHandler;

    private boolean isSelectionActive() {
        return menuHelper.isSelectionActive();
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already at the top of the stack instead of
     * creating another; this screen then finishes.
     */
    private void launchMainActivity() {
        final Intent intent = new Intent(PushViewActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityLogged(this, intent);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_view);
        handler = new PushViewHandler(this);


        // The menu helper must exist before initConversation, which sets the title through it. If
        // initConversation calls finish, Android skips onStart, so the missing conversation is
        // never prepared.
        setupActionBar();
        initConversation(savedInstanceState);
        setupListView();
    }


    private void initConversation(Bundle savedInstanceState) {
        contentResolver = getContentResolver();
        queryHandler = new PushQueryHandler(contentResolver);


        final Intent intent = getIntent();
        // After a restart, a saved recipient list takes precedence over the intent extras and the
        // intent is marked ACTION_VIEW; an empty saved value falls through to the normal lookup.
        if (savedInstanceState != null) {
            setIntent(getIntent().setAction(Intent.ACTION_VIEW));
            String recipients = savedInstanceState.getString("recipients");
            if (!TextUtils.isEmpty(recipients)) {
                RecipientList list = RecipientList.fromSemicolonList(recipients, false, true);
                conversation = Conversation.fromRecipients(PushViewActivity.this, list, false);
                return;
            }
        }

        // Lookup order is a positive thread_id, then the intent data URI, then a
        // semicolon-separated address extra; with none of them the screen closes.
        long threadId = intent.getLongExtra("thread_id", 0);
        if (threadId > 0) {
            conversation = Conversation.fromThreadId(PushViewActivity.this, threadId, false);
        } else {
            Uri intentData = intent.getData();
            if (intentData != null) {
                conversation = Conversation.fromUri(PushViewActivity.this, intentData, false);
            } else {
                String address = intent.getStringExtra("address");
                if (TextUtils.isEmpty(address)) {
                    finish();
                    return;
                }
                RecipientList list = RecipientList.fromSemicolonList(address, false, true);
                conversation = Conversation.fromRecipients(PushViewActivity.this, list, false);
            }
        }
        updateTitle(conversation.getRecipients().join(", "));
    }

    private void setupActionBar() {
        menuHelper = new MenuHelper(this);
        setActionBarHelper(menuHelper);
    }

    private void setupListView() {
        rootView = findViewById(R.id.push_view_root_view);
        listView = findViewById(R.id.push_list_view);

        listView.setDivider(null);

        // \b anchors the match at a word start and Pattern.quote makes the text literal, so
        // highlight "pin" matches "PIN code" but not "spin"; a missing extra passes a null
        // pattern.
        String highlightString = getIntent().getStringExtra("highlight");
        Pattern highlight = highlightString == null
                ? null
                : Pattern.compile("\\b" + Pattern.quote(highlightString), Pattern.CASE_INSENSITIVE);
        adapter = new HighlightMessageAdapter(this, null, highlight);
        adapter.setAdapterChangeListener(adapterListener);
        listView.setAdapter(adapter);
        if (!listView.isLongClickable()) {
            listView.setLongClickable(true);
        }

        // The height change is passed as extra, so a list that shrinks by 600 px gives extra -600,
        // which scrollToBottom handles with an immediate jump.
        listView.setOnSizeChangedListener(new ChangedListView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                PushViewActivity.this.scrollToBottom(false, h - oldh);
            }
        });

    }

    /**
     * Attached in onResume and removed in onPause, so taps are handled only while the screen is in
     * the foreground.
     */
    private void setListeners() {
        listView.setRecyclerListener(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView adapterView, View view, int i, long l) {
                // A long press toggles the row in the checked positions and switches both the menu
                // and the adapter into edit mode; select-all is reset to empty only when the
                // adapter enters edit mode.
                if (adapter.getCount() > 0) {
                    List<Integer> checkedItems = adapter.getCheckedPositions();
                    if (checkedItems.contains(i)) {
                        // The Integer cast makes List.remove drop the value i rather than the
                        // element at index i.
                        checkedItems.remove((Integer) i);
                    } else {
                        checkedItems.add(i);
                    }
                    ItemMode itemMode = menuHelper.getItemMode();
                    if (itemMode != ItemMode.edit) {
                        menuHelper.setItemMode(ItemMode.edit);
                    }
                    if (adapter.getItemMode() != ItemMode.edit) {
                        adapter.setItemMode(ItemMode.edit);
                        adapter.setSelectAllState(SelectAllState.empty);
                    }
                    adapter.notifyDataSetChanged();

                }
                // Returning true consumes the long press so that no click follows it.
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                if (view != null) {
                    if (!(view instanceof PushListItemView)) return;
                    // In edit mode a tap toggles selection like a long press and resets select-all
                    // to empty, so the next select-all press recomputes from the checked count.
                    if (adapter.getItemMode() == ItemMode.edit) {
                        List<Integer> checkedItems = adapter.getCheckedPositions();
                        if (checkedItems.contains(i)) {
                            checkedItems.remove((Integer) i);
                        } else {
                            checkedItems.add(i);
                        }
                        adapter.setSelectAllState(SelectAllState.empty);
                        adapter.notifyDataSetChanged();
                    } else {
                        Cursor cursor = (Cursor) adapter.getItem(i);
                        int type = adapter.getMessageItem(cursor).flags;
                        // Outside edit mode, only rows whose flags are 203 or 207 react, and only
                        // for a logged-in user: an event is posted and the screen closes.
                        if ((type == 203) || type == 207) {
                            if (User.getInstance().isLoggedIn()) {
                                EventMessenger.post("messenger_jump", ValueBox.of(3));
                                finish();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        detachListeners();
    }

    private void detachListeners() {
        listView.setRecyclerListener(null);
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The conversation is prepared and requeried on every start; onStop cancels a pending
        // query with the same token.
        conversation.prepare();
        queryMessages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        queryHandler.cancelQuery(QUERY_MESSAGE_TOKEN);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.push_list_menu, menu);
        menuHelper.createMenu(menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menuHelper.prepareMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        List<Integer> selectedItems = new ArrayList<>();
        switch (id) {
            case R.id.push_menu_select_item:
                // Cycles select-all. From empty it picks unselect when every row is already
                // checked and select otherwise; for example, 5 rows with 5 checked becomes
                // unselect, while 3 checked becomes select.
                SelectAllState selectResult = adapter.getSelectAllState();
                switch (selectResult) {
                    case empty:
                        if (adapter.getCount() == adapter.getCheckedPositions().size()) {
                            adapter.setSelectAllState(SelectAllState.unselect);
                        } else {
                            adapter.setSelectAllState(SelectAllState.select);
                        }
                        break;
                    case unselect:
                        adapter.setSelectAllState(SelectAllState.select);
                        break;
                    case select:
                        adapter.setSelectAllState(SelectAllState.unselect);
                        break;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.push_menu_delete_item:
                // Positions are copied and rows with an invalid cursor are skipped, so the dialog
                // opens only when at least one message could be resolved.
                selectedItems.clear();
                selectedItems.addAll(adapter.getCheckedPositions());
                List<SmsMessage2> allMessages = new ArrayList<>();
                for (Integer position : selectedItems) {
                    Cursor cursor = (Cursor) adapter.getItem((int) position);
                    if (ContactHelper.isCursorValid(cursor)) {
                        allMessages.add(adapter.getSmsMessage(cursor));
                    }
                }

                if (allMessages.size() > 0) {
                    showDeleteConfirm(new DeleteConfirmListener(allMessages));
                }
                // When no selection is active, edit mode ends at once, before the user answers the
                // dialog; the listener keeps its own message list.
                if (!isSelectionActive()) {
                    setItemMode(ItemMode.normal);
                    adapter.setSelectAllState(SelectAllState.unselect);
                    adapter.notifyDataSetChanged();
                }
                break;
            case android.R.id.home:
                // Up first leaves edit mode; it closes the screen only from normal mode or while a
                // selection is active.
                if (adapter.getItemMode() == ItemMode.edit && !isSelectionActive()) {
                    setItemMode(ItemMode.normal);
                    adapter.notifyDataSetChanged();
                } else {
                    finish();
                    return false;
                }
                break;
        }
        return false;
    }

    /**
     * Runs when the user confirms deletion; it receives the message list built by the delete menu
     * action and empties it after copying.
     */
    public class DeleteConfirmListener implements DialogInterface.OnClickListener {
        private List items;

        public DeleteConfirmListener(List items) {
            this.items = items;
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();

            progressDialog = DialogUtils.createLoadingDialog(PushViewActivity.this, getString(R.string.deleting));
            if (progressDialog != null) {
                progressDialog.show();
            }

            // Secure messages are dropped here, so only non-secure ones reach MarkLockedTask.
            pendingItems.clear();
            for (SmsMessage2 selectedItem : (List<SmsMessage2>) items) {
                if (!selectedItem.secure) {
                    pendingItems.add(selectedItem);
                }
            }
            items.clear();
            Cursor lastCursor = adapter.getCursor();
            // moveToLast returns false on an empty cursor, which leaves the id null so no message
            // is treated as the last row.
            pendingLastRowId = (lastCursor != null && lastCursor.moveToLast()) ? lastCursor.getLong(COLUMN_ID) : null;
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the serial queue.
            new MarkLockedTask(PushViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setActionBarHelper(ActionBarHelper actionBarHelper) {
        this.actionBarHelper = actionBarHelper;
    }

    /**
     * With no adapter or no rows the mode stays unchanged, so an empty list never enters or leaves
     * edit mode here.
     */
    protected void setItemMode(ItemMode mode) {
        if (adapter != null && adapter.getCount() > 0) {
            adapter.setItemMode(mode);
        }
    }

    /**
     * Scrolls to the last item when a smooth scroll is forced, or when the list grew or changed
     * size and the last visible child's bottom plus extra still fits above the bottom padding; a
     * last visible child taller than the list is aligned by its bottom instead.
     */
    private void scrollToBottom(boolean smooth, int extra) {
        int currentVisiblePosition = listView.getLastVisiblePosition();

        int adapterCount = adapter.getCount();
        int currentLastItem = adapterCount - 1;
        if (currentVisiblePosition >= 0 && currentLastItem >= 0) {
            int lastItemBottom = 0;
            int lastItemHeight = 0;
            View currentLastChild = listView.getChildAt(currentVisiblePosition - listView.getFirstVisiblePosition());
            if (currentLastChild != null) {
                lastItemBottom = currentLastChild.getBottom();
                lastItemHeight = currentLastChild.getHeight();
            }

            int listHeight = listView.getHeight();
            // True when the last visible child is taller than the list. For example, a 1000 px
            // list and a 1200 px child give setSelectionFromTop(last, -200), which places the
            // child's top 200 px above the list so its bottom lines up.
            boolean lastItemVisible = (lastItemHeight > listHeight);

            if (smooth || (((extra != 0) || (currentLastItem != lastScrollPosition))
                    && ((lastItemBottom + extra) <= (listHeight - listView.getPaddingBottom())))
                    || (lastItemVisible && (currentLastItem == currentVisiblePosition))
                    ) {
                // Size changes of more than 200 px either way, and gaps of more than 20 rows, jump
                // without animation and return before lastScrollPosition is recorded; smaller
                // changes animate.
                if (Math.abs(extra) > 200) {
                    if (lastItemVisible) {
                        listView.setSelectionFromTop(currentLastItem, listHeight - lastItemHeight);
                    } else {
                        listView.setSelection(currentLastItem);
                    }
                    return;
                } else if ((currentLastItem - currentVisiblePosition) > 20) {
                    listView.setSelection(currentLastItem);
                    return;
                } else {
                    if (lastItemVisible) {
                        listView.setSelectionFromTop(currentLastItem, listHeight - lastItemHeight);
                    } else {
                        listView.smoothScrollToPosition(currentLastItem);
                    }
                }
                lastScrollPosition = currentLastItem;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back leaves edit mode and clears select-all first; it closes the screen only from normal
        // mode or while a selection is active.
        if (adapter.getItemMode() == ItemMode.edit && !isSelectionActive()) {
            setItemMode(ItemMode.normal);
            adapter.setSelectAllState(SelectAllState.unselect);
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }


    private void queryMessages() {
        queryMessagesWithToken(QUERY_MESSAGE_TOKEN);
    }

    /**
     * Any pending query with the same token is cancelled first, so repeated calls keep only the
     * newest request; without a conversation URI nothing is queried.
     */
    private void queryMessagesWithToken(int token) {
        Uri threadUri = conversation.getUri();
        if (threadUri != null) {
            long threadId = conversation.getThreadId();
            queryHandler.cancelQuery(token);
            try {
                // Exceptions thrown while starting the query are ignored, which leaves the current
                // cursor on screen.
                queryHandler.startMessageQuery(token,
                        threadId,
                        threadUri,
                        MessageColumns.PROJECTION, "sms_type = '2' ", null, null);
            } catch (UnsupportedOperationException | SQLiteException | IllegalArgumentException exception) {

            }
        }
    }

    private void updateTitle(String title) {
        menuHelper.setTitle(title);
    }

    public void onDestroy() {
        // Dismisses the dialog and passes a null cursor, which makes CursorAdapter close its
        // current one, before destruction.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();


    }

    private void showDeleteConfirm(DeleteConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contents = LayoutInflater.from(this).inflate(R.layout.confirm_delete_dialog, null);
        CheckBox confirm = contents.findViewById(R.id.delete_locked_msg_checkbox);
        // The locked-message checkbox stays hidden; locked rows are kept anyway by the locked=0
        // delete filter.
        confirm.setVisibility(View.GONE);
        builder.setCancelable(true);
        builder.setView(contents);
        // Only the positive button runs the listener; Cancel or the back key just close the
        // dialog.
        builder.setPositiveButton(R.string.delete, listener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();

    }

    /**
     * Logs the call, then starts the activity; a null intent is ignored after the log line.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Issues the deletes off the UI thread. It holds the activity weakly, so once the activity has
     * been collected both phases return without doing work.
     */
    private static class MarkLockedTask extends AsyncTask<Void, Void, Void> {
        WeakReference activityRef;

        MarkLockedTask(PushViewActivity activity) {
            activityRef = new WeakReference(activity);
        }

        protected Void updateMessages(Void... params) {

            PushViewActivity activity = (PushViewActivity) activityRef.get();
            if (activity == null) {
                return null;
            }

            List items = activity.pendingItems;
            CursorAdapter adapter = activity.adapter;
            // Each message gets its own delete request; if one fails to start, the exception is
            // ignored and the loop continues.
            for (SmsMessage2 item : (List<SmsMessage2>) items) {
                // True when the item is the last row of the shown cursor. It travels as the
                // cookie, so onDeleteComplete resets lastThreadId.
                Boolean needOffset = false;
                Long lastRowId = activity.pendingLastRowId;
                if (lastRowId != null) {
                    needOffset = (lastRowId == item.messageId);
                }
                // pendingItems holds only non-secure messages, so this always evaluates to the
                // locked=0 filter.
                String filter = item.secure ? null : SQL_FILTER_LOCKED;
                try {
                    // onDeleteComplete reacts to this token by requerying with
                    // MESSAGE_DELETE_TOKEN.
                    activity.queryHandler.startMessageDelete(QUERY_MARK_LOCKED_MESSAGE_TOKEN, needOffset, item.uri, filter, null);
                } catch (UnsupportedOperationException | SQLiteException | IllegalArgumentException exception) {
                }
            }
            return null;
        }

        protected void onUpdateFinished(Void aVoid) {
            super.onPostExecute(aVoid);

            PushViewActivity activity = (PushViewActivity) activityRef.get();
            if (activity != null) {
                // Runs on the UI thread after the loop has issued every delete; posting message 0
                // lets PushViewHandler dismiss the progress dialog.
                activity.adapter.setSelectAllState(SelectAllState.unselect);

                activity.handler.sendEmptyMessage(0);
                activity.pendingItems.clear();
            }
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return updateMessages(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onUpdateFinished(aVoid);
        }
    }

    /**
     * Created in onCreate, so it handles messages on the main thread; what 0 dismisses the
     * progress dialog and swallows any exception. The weak reference keeps queued messages from
     * holding the activity.
     */
    private static class PushViewHandler extends Handler {
        WeakReference activityRef;

        PushViewHandler(PushViewActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PushViewActivity activity = (PushViewActivity) activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        try {
                            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                                activity.progressDialog.dismiss();
                            }

                        } catch (Exception e) {

                        }
                        break;

                }
            }
        }
    }

    /**
     * A non-static inner class, so its callbacks read the activity's conversation, adapter and
     * list directly.
     */
    private final class PushQueryHandler extends Conversation.ConversationQueryHandler {
        public PushQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case QUERY_MESSAGE_TOKEN:
                    long threadId = (Long) cookie;
                    // Results belong to another thread: drop them and query again
                    if (threadId != conversation.getThreadId()) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        queryMessages();
                        return;
                    }
                    int newSelectionPos = -1;
                    // select_id names a message to jump to: the cursor is rewound before the first
                    // row and scanned until a row id matches, and the position stays -1 when none
                    // does.
                    long messageId = getIntent().getLongExtra("select_id", -1);

                    if (messageId != -1 && (cursor != null)) {
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            if (cursor.getLong(COLUMN_ID) == messageId) {
                                newSelectionPos = cursor.getPosition();
                                break;
                            }
                        }
                    }

                    // changeCursor closes the previous cursor, so the adapter now owns the cursor
                    // passed in.
                    adapter.changeCursor(cursor);
                    if (newSelectionPos != -1) {
                        listView.setSelection(newSelectionPos);
                    } else {
                        int count = adapter.getCount();
                        long lastId = 0;
                        // Example: a new message makes the last id 57 while lastThreadId holds 56,
                        // so the scroll is smooth; an empty result keeps lastId at 0. If reading
                        // the last row throws, the query is simply run again.
                        if (cursor != null && count > 0) {
                            try {
                                cursor.moveToLast();
                                lastId = cursor.getLong(COLUMN_ID);
                            } catch (Exception ex) {
                                queryMessages();
                                return;
                            }
                        }
                        PushViewActivity.this.scrollToBottom((lastId != lastThreadId), 0);
                        lastThreadId = lastId;
                    }

                    conversation.setMessageCount(adapter.getCount());
                    // Invalidating the menu makes onPrepareOptionsMenu run again with the new
                    // count.
                    invalidateOptionsMenu();

                    break;


                case MESSAGE_DELETE_TOKEN:
                    // The cookie is the thread id. A positive id whose requery returns no rows
                    // means the thread is empty, so its conversation is reset and the main screen
                    // opens; this cursor serves only that check and is then closed.
                    threadId = (long) cookie;
                    if (cursor != null) {
                        if (threadId > 0 && cursor.getCount() == 0) {
                            Conversation conversation = Conversation.fromThreadId(PushViewActivity.this, threadId, false);
                            if (conversation != null) {
                                conversation.reset();
                            }
                            runSafely(new Runnable() {
                                @Override
                                public void run() {
                                    launchMainActivity();
                                }
                            });

                        }
                        cursor.close();
                    }
                    break;

            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            switch (token) {
                case QUERY_MARK_READ_TOKEN:
                    conversation.setMessageCount(0);
                    // falls through
                case QUERY_MARK_LOCKED_MESSAGE_TOKEN:
                    // A true cookie means the last shown row was deleted; resetting lastThreadId
                    // to 0 makes the next refresh scroll smoothly.
                    if (cookie instanceof Boolean) {
                        Boolean selected = (Boolean) cookie;
                        if (selected) {
                            lastThreadId = 0;
                        }
                    }
                    break;
            }

            // After a mark-read completion, the recipients are reloaded, the conversation cache is
            // invalidated and the screen closes; a locked-message delete instead leads to the
            // emptiness check in onQueryComplete.
            if (token == QUERY_MARK_READ_TOKEN) {
                ArrayList list = conversation.getRecipients();
                if (list != null) {
                    for (Object o : list) {
                        ((Contact) o).reload();
                    }
                }

                Conversation.invalidateCache(getApplicationContext());
                finish();
            } else if (token == QUERY_MARK_LOCKED_MESSAGE_TOKEN) {
                queryMessagesWithToken(MESSAGE_DELETE_TOKEN);

            }
        }
    }

    /**
     * Runs the work at once on the calling thread.
     */
    private void runSafely(Runnable work) {
        work.run();


    }
}

/*
 * Deletes conversations in two stages. startDelete issues a query tagged CONFIRM_DELETE_TOKEN
 * whose cookie is the thread-id collection, and its result opens a confirm dialog. Confirming
 * tells the callback, starts the thread deletes on a background thread and shows a progress
 * dialog, which is dismissed once the completions counted against the static totals reach the last
 * one. Each finished delete updates caches, indicators and the widget and requeries the list with
 * QUERY_ALL_TOKEN. After release, late delete and confirm results are ignored.
 */
package app.messaging;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.conversation.ui.ConversationCursorAdapter;
import app.data.SqliteWrapper;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.transaction.MessagingNotification;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.DraftManager;
import call.free.international.phone.callfree.tools.LogUtils;
import config.DatasetWidgetProvider;
import messaging.Conversation;
import util.DebugLogger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Controls showing "Confirm delete thread" dialog and performing the deletion, if user confirms.
 * Basic usage: {@link #startDelete(Collection, AsyncQueryHandler)} and 
 * {@link #setCallback(Callback)}
 */
public class ConversationDeleter implements ConversationCursorAdapter.SelectionListener {
    private static final String TAG = "f";

    /** Token for the deletion of the confirmed conversations. */
    private static final int DELETE_TOKEN = 1801;

    /** Identifier for a query in {@link #loadThreads(boolean)}, which refreshes list of threads.
     * Not to be confused with {@link #DELETE_TOKEN} */
    private static final int QUERY_ALL_TOKEN = 1701;

    private static final int QUERY_SELECTED_TOKEN = 1702;

    /**
     * Identifier for confirmation dialog: we need to confirm delete first
     * therefore the deletion is delayed until the user confirms / cancels
     * the dialog */
    private static final int CONFIRM_DELETE_TOKEN = 1802;

    // Message sent when the user confirms a delete
    private static final int MESSAGE_DELETE_REQUESTED = 1804;

    /**
     * Token for deleting obsolete threads
     */
	private static final int DELETE_OBSOLETE_THREADS_TOKEN = 1803;

    /**
     * Both dialogs are static, so every instance shares them; a newer dialog replaces the
     * reference to an older one.
     */
    private static Dialog confirmDialog;
    private static Dialog progressDialog;
    /**
     * These counters are public and static. DeleteConfirmListener's constructor zeroes both, and
     * totalCount becomes the selection size when a delete starts; it stays 0 for delete-all.
     */
    public static int totalCount = 0;
    public static int completedCount = 0;

    private Callback callback;

    private DeleteQueryHandler queryHandler;

	/** Set once released; late query results are then ignored */
    private volatile boolean released = true;

    /**
     * Set by loadThreads from its argument. When it is true, the next QUERY_ALL_TOKEN result
     * triggers one obsolete-thread delete and clears the flag.
     */
    private boolean deleteLocked;

    private Context context;

    private Handler handler;

    public ConversationDeleter(Context context) {
        this.context = context;
        // A Handler built with no looper argument binds to the constructing thread's looper, so
        // the deleter must be created on a thread that has one.
        handler = new Handler();
        this.released = false;
        queryHandler = new DeleteQueryHandler(context.getContentResolver());
    }

    private class DeleteQueryHandler extends Conversation.ConversationQueryHandler {
        DeleteQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
    	    // With totalCount 3, the first two completions raise completedCount to 1 and 2; the
    	    // third finds 2 not below 2 and dismisses the dialog. With totalCount 0, as for
    	    // delete-all, the first completion dismisses it.
    	    if (completedCount < totalCount - 1) {
                completedCount++;
            } else {
    	        // All deletions done: stop showing the progressDialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            switch (token) {
            case DELETE_TOKEN: {
                // Results that arrive after release are dropped, since context and callback are
                // null by then.
                if (released) {
                    break;
                }
                // The cookie is the thread id as a Long. A null cookie means delete-all and maps
                // to -1, which calls Contact.deleteAll instead of invalidating one conversation's
                // recipients.
                long threadId = cookie != null ? (Long) cookie : -1;
                if (threadId == -1) {
                    Contact.deleteAll(context);
                } else {
                    Conversation conv = Conversation.get(context, threadId, false);
                    if (conv != null) {
                        ArrayList<Contact> recipients = conv.getRecipients();
                        for (Contact recipient : recipients) {
                            recipient.invalidate();
                        }
                    }
                }
                // The threads cache, the new-message and undelivered indicators, an asynchronous
                // list requery and the widget are all updated first. Only then does the callback
                // get DELETE_TOKEN with a null cursor.
                Conversation.refreshThreadsCache(context.getApplicationContext());
                MessagingNotification.updateNewMessageIndicatorInBackground(context, -2, false);
                MessagingNotification.updateUndeliveredIndicatorAsync(context);
                refresh();
                DatasetWidgetProvider.notifyDatasetChanged(context);
                if (callback != null) {
                    callback.onQueryComplete(DELETE_TOKEN, null);
                }
                break;
            }
            case DELETE_OBSOLETE_THREADS_TOKEN:
            	DebugLogger.log("onQueryComplete finished DELETE_OBSOLETE_THREADS_TOKEN");
                break;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            case QUERY_ALL_TOKEN:
                if (callback != null) {
                    // The cursor is not closed after the callback receives it; only when there is
                    // no callback is it closed here.
                    callback.onQueryComplete(QUERY_ALL_TOKEN, cursor);
                } else if (cursor != null) {
                    cursor.close();
                }
                // Pruning runs at most once per loadThreads(true), because the flag is cleared
                // before the post. Posting through handler lets the runnable wait for a draft save
                // to finish.
                if (deleteLocked && !released) {
                    deleteLocked = false;
                    // Delete threads from 'obsolete' table ( threads flagged for deletion in the first delete pass)
                    handler.post(deleteObsoleteThreadsRunnable);
                    Conversation.notifyThreadsChanged(context);
                }
                break;
            case QUERY_SELECTED_TOKEN:
                // Unlike the all-threads cursor, this one is closed as soon as the callback
                // returns, so the callback must not keep it.
                if (cursor != null) {
                    if (callback != null) {
                        callback.onQueryComplete(QUERY_SELECTED_TOKEN, cursor);
                    }
                    cursor.close();
                }
                break;
            case CONFIRM_DELETE_TOKEN:
                if (released) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                @SuppressWarnings("unchecked")
                Collection<Long> threadIds = (Collection<Long>) cookie;
                // The locked-thread option is offered only when the confirm query returned at
                // least one row; a null cursor counts as none.
                boolean canDeleteLocked = cursor != null && cursor.getCount() > 0;
                // The listener gets this handler, so the deletes it starts report back to
                // onDeleteComplete above.
                showConfirmDialog(new DeleteConfirmListener(threadIds, queryHandler, context), threadIds, canDeleteLocked, context);
                if (cursor != null) {
                    cursor.close();
                }
                break;
            default:
                LogUtils.logWarning(TAG, "onQueryComplete called with unknown token " + token);
            }
        }

        /**
         * Passes a confirmed delete request to the callback.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_DELETE_REQUESTED:
                // For delete-all msg.obj is null, which fails the instanceof test, so
                // onDeleteRequested is not called from here in that case.
                if (callback != null && msg.obj instanceof Collection<?>) {
                    Collection<Long> threadIds = (Collection<Long>) msg.obj;
                    callback.onDeleteRequested(threadIds);
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    public class DeleteConfirmListener implements OnClickListener {
        private final Collection<Long> threads;
        private final Conversation.ConversationQueryHandler queryHandler;
        private final Context context;
        /**
         * Copied from the dialog's checkbox; it stays false when the checkbox is hidden.
         */
        private boolean deleteLocked;

        public DeleteConfirmListener(Collection<Long> threads, Conversation.ConversationQueryHandler queryHandler, Context context) {
            this.threads = threads;
            this.queryHandler = queryHandler;
            this.context = context;
            // Each new listener resets the shared counters, so a new confirmation restarts
            // progress counting.
            completedCount = 0;
            totalCount = 0;
        }

        public void setDeleteLocked(boolean flag) {
            deleteLocked = flag;
        }

        /** Actual 'delete' button is pressed */
        @Override
        public void onClick(View v) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The message goes to the outer handler, so onDeleteRequested runs on that
                    // handler's thread rather than on this background thread.
                    ConversationDeleter.this.queryHandler.obtainMessage(MESSAGE_DELETE_REQUESTED, threads).sendToTarget();
                    if (threads == null) {
                        // A null collection means every thread. totalCount stays 0, so the first
                        // completion dismisses the progress dialog.
                        Conversation.startDeleteAllThreads(queryHandler, DELETE_TOKEN, deleteLocked);
                        DraftManager.getInstance().discardDrafts();
                    } else {
                        totalCount = threads.size();
                        Conversation.startDeleteThreads(queryHandler, DELETE_TOKEN, deleteLocked, threads);
                    }
                }
            }).start();
            // The progress dialog is shown on the calling thread at once while the delete runs in
            // the background. confirmDialog is the one stored by the most recent
            // showConfirmDialog.
            progressDialog = DialogUtils.createLoadingDialog(context, context.getString(R.string.deleting));
            if (progressDialog != null) {
                progressDialog.show();
            }
            confirmDialog.dismiss();
        }
    }

    /**
     * null means "delete all"
     */
    public static void showConfirmDialog(final DeleteConfirmListener listener,
    		Collection<Long> threads, boolean canDeleteLocked, Context context) {
        View contents = LayoutInflater.from(context).inflate(R.layout.confirm_delete_thread, null);

        Button cancelButton = (Button) contents.findViewById(R.id.confirm_delete_cancel);
        Button confirmButton = (Button) contents.findViewById(R.id.confirm_delete_confirm);

        TextView message = (TextView) contents.findViewById(R.id.delete_selected_thread);

        if (threads == null) {
            message.setText(R.string.confirm_delete_all_conversations);
        } else {
            int count = threads.size();
            // The count is passed twice: once to pick the plural form and once as the format
            // argument. For example, 3 selects the plural form and inserts 3.
            message.setText(context.getResources().getQuantityString(
                    R.plurals.confirm_delete_conversation, count, count));
        }
        confirmDialog = DialogUtils.showFullWidthDialog(context, contents);

        confirmButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        final CheckBox checkBox = (CheckBox) contents.findViewById(R.id.delete_locked_thread_checkbox);
        // When locked threads cannot be deleted, the checkbox is hidden and no click listener is
        // attached, so deleteLocked stays false.
        if (!canDeleteLocked) {
            checkBox.setVisibility(View.GONE);
            return;
        }

        // Copies the checkbox's initial state, so confirming without touching the checkbox still
        // uses it.
        listener.setDeleteLocked(checkBox.isChecked());

        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setDeleteLocked(checkBox.isChecked());
            }
        });
    }

    /**
     * The result reaches the given handler's onQueryComplete with CONFIRM_DELETE_TOKEN;
     * DeleteQueryHandler answers that token by opening the confirm dialog.
     */
    public static void startDelete(Collection<Long> threads, AsyncQueryHandler token) {
        Conversation.startDelete(token, threads, CONFIRM_DELETE_TOKEN);
    }

    private final Runnable deleteObsoleteThreadsRunnable = new Runnable() {
        public void run() {
            // While a draft is being saved, the delete is retried every second through handler.
            // release removes any retry that is still pending.
            if (DraftManager.getInstance().isSavingDraft()) {
                // Still saving a draft; try again later.
            	DebugLogger.log("mDeleteObsoleteThreadsRunnable saving draft, trying again");
                handler.postDelayed(deleteObsoleteThreadsRunnable, 1000);
            } else {
            	DebugLogger.log("mDeleteObsoleteThreadsRunnable calling asyncDeleteObsoleteThreads");
                try {
                    Conversation.deleteObsoleteThreads(queryHandler, DELETE_OBSOLETE_THREADS_TOKEN);
                } catch (UnsupportedOperationException e) {
                    LogUtils.logWarning("", "UnsupportedOperationException happens: " + e.getMessage());
                } catch (SQLiteException e) {
                    LogUtils.logWarning(TAG, " SQLiteException " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    LogUtils.logWarning(TAG, " IllegalArgumentException " + e.getMessage());
                }
            }
        }
    };

    @Override
    public void onCursorChanged(ConversationCursorAdapter adapter) {
        // Any cursor change in the adapter requeries all threads without pruning.
        refresh();
    }

    @Override
    public void onSelectionChanged(Collection<Long> selectedItems) {
        // A selection change starts the confirm query for the selected ids through this deleter's
        // handler.
        startDelete(selectedItems, queryHandler);
    }

    /**
     * Clearing callback and context and setting released makes late delete and confirm results
     * return early. Pending work on both handlers is removed, and the shared progress dialog is
     * dismissed.
     */
    public void release() {
        callback = null;
		context = null;
    	this.released = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
		handler.removeCallbacksAndMessages(null);
        queryHandler.removeCallbacksAndMessages(null);
    }

    public static interface Callback {
		void onQueryStarted();
		void onQueryComplete(int token, Cursor cursor);
		void onDeleteRequested(Collection<Long> selectedItems);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
    /**
     * Reloads the conversation list.
     */
    public void refresh() {
        loadThreads(false);
    }

    /** Abort any pending query requests to ConversationDeleter */
    public void cancelQueries() {
    	// The callback is first told of a null selection. Only the two list queries are cancelled;
    	// delete and confirm operations are left running.
    	if (callback != null) {
			callback.onDeleteRequested(null);
    	}
    	if (queryHandler != null) {
			queryHandler.cancelOperation(QUERY_ALL_TOKEN);
			queryHandler.cancelOperation(QUERY_SELECTED_TOKEN);
    	}
    }

    public void loadThreads(boolean pruneObsoleteThreads) {
        try {
            // Must be stored before the query starts, since the QUERY_ALL_TOKEN result reads it.
            // onQueryStarted has already run even if starting the query then fails.
            this.deleteLocked = pruneObsoleteThreads;
			if (callback != null) {
				callback.onQueryStarted();
			}
            Conversation.startQueryAllThreads(queryHandler, QUERY_ALL_TOKEN);
        } catch (IllegalArgumentException e) {
            LogUtils.logWarning(TAG, "IllegalArgumentException " + e.getMessage());
        } catch (SQLiteException e) {
            SqliteWrapper.showLowMemoryToast(context, e);
            LogUtils.logWarning(TAG, "SQLiteException " + e.getMessage());
        } catch (UnsupportedOperationException e) {
            LogUtils.logWarning("", "UnsupportedOperationException happens: " + e.getMessage());
        }
    }
}

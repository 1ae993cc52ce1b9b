/*
 * Keeps an in-memory set of thread ids that have draft rows. The set is filled by querying the
 * draft folder and then patched by callers through setDraftState. loadDrafts must run before
 * getInstance returns anything but null. refresh replaces the whole set and tells no listener;
 * only setDraftState notifies, and only when the set really changed.
 */
package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Knows which threads hold a draft (a message row in the draft folder of the app's SMS provider)
 * and tells listeners when that changes.
 */
public class DraftManager {
    /**
     * In MessagingProvider this path is a folder URI whose rows are filtered to type 3, the draft
     * folder.
     */
    public static final Uri DRAFT_URI = Uri.parse("content://com.prinono.callfree.sms/draft");

    /** Told when a thread gains or loses its draft. */
    public interface ChangeListener {
        void onConversationUpdated(long threadId, boolean hasDraft);
    }

    private static DraftManager instance;

    private final Context context;
    private final Set<Long> draftThreads = new HashSet<>();
    private final Set<ChangeListener> listeners = new HashSet<>();
    private volatile boolean savingDraft;

    private DraftManager(Context context) {
        this.context = context;
    }

    /** Creates the instance and reads the threads with drafts on a background thread. */
    public static synchronized void loadDrafts(Context context) {
        if (instance == null) {
            // The application context is kept, so the instance outlives any activity that passed
            // its own context.
            instance = new DraftManager(context.getApplicationContext());
        }
        // Every call starts a new refresh thread, even when the instance already exists.
        new Thread(instance::refresh, "DraftManager.refresh").start();
    }

    public static synchronized DraftManager getInstance() {
        return instance;
    }

    public void refresh() {
        Set<Long> threads = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DRAFT_URI, new String[]{"thread_id"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                // Several drafts in one thread add a single id, since the set ignores duplicates.
                threads.add(cursor.getLong(0));
            }
        } catch (Exception e) {
            LogUtils.logWarning("DraftManager", "refresh: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The set is swapped only after the cursor has been read. If the query threw, whatever ids
        // were read before the failure, possibly none, replace the old set.
        synchronized (draftThreads) {
            draftThreads.clear();
            draftThreads.addAll(threads);
        }
    }

    public boolean hasDraft(long threadId) {
        synchronized (draftThreads) {
            return draftThreads.contains(threadId);
        }
    }

    public void setDraftState(long threadId, boolean hasDraft) {
        if (threadId <= 0) {
            return;
        }
        boolean changed;
        synchronized (draftThreads) {
            // add and remove return whether the set changed, so setting the same state again
            // notifies nobody.
            changed = hasDraft ? draftThreads.add(threadId) : draftThreads.remove(threadId);
        }
        if (changed) {
            List<ChangeListener> copy;
            synchronized (listeners) {
                // Listeners are copied here and called outside the lock, so a listener may add or
                // remove listeners without a ConcurrentModificationException.
                copy = new ArrayList<>(listeners);
            }
            for (ChangeListener listener : copy) {
                listener.onConversationUpdated(threadId, hasDraft);
            }
        }
    }

    /** Forgets every draft, after all threads were deleted. */
    public void discardDrafts() {
        synchronized (draftThreads) {
            draftThreads.clear();
        }
    }

    public boolean isSavingDraft() {
        return savingDraft;
    }

    public void setSavingDraft(boolean saving) {
        savingDraft = saving;
    }

    public void addListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}

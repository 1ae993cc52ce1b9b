/*
 * Maps the conversation provider's threads to shared Conversation objects. A static cache keyed by
 * thread id makes each thread one instance: from() creates or refreshes it from a threads-cursor
 * row, get() falls back to a single-row query, and reset() or invalidateCache() drop entries. A
 * second static map turns the numeric recipient ids of a row into addresses; it is filled by a
 * background read in init() or by a full reread on a miss. The static helpers queue queries and
 * deletes on an AsyncQueryHandler, and each result comes back with the token and cookie given
 * here.
 */
package messaging;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.messaging.Contact;
import app.messaging.RecipientList;
import call.free.international.phone.callfree.tools.DraftManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One message thread of the app's conversation provider (content://com.prinono.callfree.conv):
 * its recipients, date, snippet and read/error state. Conversations are cached by thread id.
 */
public class Conversation {
    public static final Uri CONVERSATIONS_URI = Uri.parse("content://com.prinono.callfree.conv/conversations");
    /**
     * Queried with one recipient parameter per address, and it answers with the _id of the thread
     * for those addresses.
     */
    private static final Uri THREAD_ID_URI = Uri.parse("content://com.prinono.callfree.conv/threadID");
    /**
     * Queried by startDelete to find out whether locked messages exist before threads are deleted.
     */
    private static final Uri LOCKED_URI = Uri.parse("content://com.prinono.callfree.conv/locked");
    private static final Uri ADDRESSES_URI = Uri.parse("content://com.prinono.callfree.conv/canonical-addresses");
    private static final Uri OBSOLETE_THREADS_URI = Uri.withAppendedPath(CONVERSATIONS_URI, "obsolete");
    private static final Uri SMS_URI = Uri.parse("content://com.prinono.callfree.sms");

    /**
     * fill looks these columns up by name, so their order is free, but each one must be present; a
     * missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static final String[] ALL_THREADS_PROJECTION = {
            "_id", "date", "message_count", "recipient_ids", "snippet", "read", "error"
    };

    /**
     * Access is guarded by locking the map itself. Because one instance is shared per thread id, a
     * refresh through from() is seen by every holder of that instance.
     */
    private static final Map<Long, Conversation> cache = new HashMap<>();
    /**
     * Maps canonical-address ids to addresses under its own lock. The shown code only adds
     * entries; invalidateCache leaves this map alone.
     */
    private static final Map<Long, String> addressCache = new HashMap<>();

    private final Context context;
    /**
     * A value of 0 or less means the conversation has no thread yet; prepare() assigns one and
     * reset() clears it.
     */
    private long threadId;
    private RecipientList recipients = new RecipientList();
    private long date;
    private int messageCount;
    private String snippet;
    private boolean hasUnread;
    private boolean hasError;
    /**
     * A screen-only flag that fill never touches, so it survives refreshes from the cursor.
     */
    private boolean selected;

    private Conversation(Context context, long threadId) {
        this.context = context;
        this.threadId = threadId;
    }

    /**
     * The query handler of the conversation list and message screens, with named wrappers around
     * the AsyncQueryHandler operations.
     */
    public static class ConversationQueryHandler extends AsyncQueryHandler {
        public ConversationQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        public void startMessageQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                                      String[] selectionArgs, String orderBy) {
            startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
        }

        public void startMessageDelete(int token, Object cookie, Uri uri, String selection, String[] selectionArgs) {
            startDelete(token, cookie, uri, selection, selectionArgs);
        }

        public void cancelQuery(int token) {
            cancelOperation(token);
        }
    }

    /** Reads the canonical addresses on a background thread, so list rows find them cached. */
    public static void init(Context context) {
        // The application context is used so the background reader does not keep a screen's
        // context alive.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadAddresses(appContext);
                } catch (Exception e) {
                    // The addresses are read again on the first miss.
                }
            }
        }, "Conversation.init").start();
    }

    public static Uri getUri(long threadId) {
        return ContentUris.withAppendedId(CONVERSATIONS_URI, threadId);
    }

    public static Uri uriForThread(long threadId) {
        return getUri(threadId);
    }

    /** The conversation of the threads-cursor row the cursor is on, refreshed from that row. */
    public static Conversation from(Context context, Cursor cursor) {
        long threadId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        Conversation conversation;
        // The lookup and the insert happen under one lock, so two callers asking for the same
        // thread at once get the same instance.
        synchronized (cache) {
            conversation = cache.get(threadId);
            if (conversation == null) {
                conversation = new Conversation(context.getApplicationContext(), threadId);
                cache.put(threadId, conversation);
            }
        }
        // This runs outside the cache lock because resolving recipients may query the provider.
        conversation.fill(cursor);
        return conversation;
    }

    /**
     * The cached conversation, else the one loaded from the provider, else an empty one for the
     * thread id. Misses are always looked up, so allowQuery does not change the result.
     */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        // A hit is returned as it is, without a requery, so its fields stay as of the last fill
        // until a refresh or invalidateCache.
        synchronized (cache) {
            Conversation conversation = cache.get(threadId);
            if (conversation != null) {
                return conversation;
            }
        }
        Cursor cursor = context.getContentResolver().query(CONVERSATIONS_URI, ALL_THREADS_PROJECTION,
                "_id = ?", new String[]{String.valueOf(threadId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return from(context, cursor);
                }
            } finally {
                cursor.close();
            }
        }
        // When no row is found, an empty conversation is returned but not cached, so a later call
        // looks the thread up again.
        return new Conversation(context.getApplicationContext(), threadId);
    }

    public static Conversation fromThreadId(Context context, long threadId, boolean allowQuery) {
        return get(context, threadId, allowQuery);
    }

    public static Conversation loadConversation(Context context, long threadId, boolean allowQuery) {
        return get(context, threadId, allowQuery);
    }

    /** A conversations/# URI gives that thread; an sms:/smsto: URI gives the thread of its numbers. */
    public static Conversation fromUri(Context context, Uri uri, boolean allowQuery) {
        if (uri == null) {
            return null;
        }
        // ContentUris.parseId reads the last path segment, so .../conversations/42 gives thread
        // 42. A segment that is not a number throws, and the method then returns null.
        if ("content".equals(uri.getScheme())) {
            try {
                return fromThreadId(context, ContentUris.parseId(uri), allowQuery);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // For an opaque URI such as smsto:123;456?body=hi, the scheme-specific part still includes
        // the query, so it is cut at '?' to leave "123;456".
        String numbers = uri.getSchemeSpecificPart();
        int query = numbers.indexOf('?');
        if (query >= 0) {
            numbers = numbers.substring(0, query);
        }
        return fromRecipients(context, RecipientList.fromSemicolonList(numbers, false, true), allowQuery);
    }

    /** The thread of exactly these recipients, created when missing. */
    public static Conversation fromRecipients(Context context, RecipientList list, boolean allowQuery) {
        long threadId = getOrCreateThreadId(context, list.getNumbers());
        // When no thread id comes back, the conversation carries the recipients with thread id 0,
        // so prepare() can ask for a thread again later.
        if (threadId <= 0) {
            Conversation conversation = new Conversation(context.getApplicationContext(), 0);
            conversation.recipients = list;
            return conversation;
        }
        Conversation conversation = get(context, threadId, allowQuery);
        // fill skips ids that have no known address and can leave the list empty; the caller's
        // list then fills the gap.
        if (conversation.recipients.isEmpty()) {
            conversation.recipients = list;
        }
        return conversation;
    }

    public static long getOrCreateThreadId(Context context, String address) {
        return getOrCreateThreadId(context, new String[]{address});
    }

    public static long getOrCreateThreadId(Context context, String[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return 0;
        }
        // Each address becomes a repeated parameter, so ["123", "456"] becomes
        // threadID?recipient=123&recipient=456.
        Uri.Builder builder = THREAD_ID_URI.buildUpon();
        for (String address : addresses) {
            builder.appendQueryParameter("recipient", address);
        }
        Cursor cursor = context.getContentResolver().query(builder.build(), new String[]{"_id"}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Drops every cached conversation, so the next lookups read the provider again. */
    public static void invalidateCache(Context context) {
        // Instances already handed out keep their data; only later lookups build or fetch fresh
        // ones.
        synchronized (cache) {
            cache.clear();
        }
    }

    public static void refreshThreadsCache(Context context) {
        invalidateCache(context);
    }

    /** Tells the observers of the conversation list that the threads changed. */
    public static void notifyThreadsChanged(Context context) {
        context.getContentResolver().notifyChange(CONVERSATIONS_URI, null);
    }

    public static void startQueryAllThreads(AsyncQueryHandler handler, int token) {
        // Cancelling first stops an earlier pending query with the same token from also delivering
        // a result.
        handler.cancelOperation(token);
        handler.startQuery(token, null, CONVERSATIONS_URI, ALL_THREADS_PROJECTION, null, null, "date DESC");
    }

    /**
     * Asks whether the given threads (all threads for null) hold locked messages; the result
     * arrives with token and the thread ids as cookie.
     */
    public static void startDelete(AsyncQueryHandler handler, Collection<Long> threadIds, int token) {
        String selection = null;
        String[] args = null;
        if (threadIds != null) {
            List<String> marks = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (Long id : threadIds) {
                marks.add("?");
                values.add(String.valueOf(id));
            }
            // For example, ids {3, 7} give "thread_id IN (?,?)" with the arguments "3" and "7".
            // Passing null leaves both the selection and the arguments null, which covers all
            // threads.
            selection = "thread_id IN (" + TextUtils.join(",", marks) + ")";
            args = values.toArray(new String[0]);
        }
        handler.cancelOperation(token);
        // The id collection is passed as the cookie so the completion callback knows which threads
        // were checked.
        handler.startQuery(token, threadIds, LOCKED_URI, new String[]{"_id"}, selection, args, null);
    }

    public static void startDeleteAllThreads(AsyncQueryHandler handler, int token, boolean deleteLocked) {
        // Without deleteLocked, the "locked = 0" selection keeps locked messages.
        handler.startDelete(token, null, CONVERSATIONS_URI, deleteLocked ? null : "locked = 0", null);
    }

    /** One delete per thread, with the thread id as cookie. */
    public static void startDeleteThreads(AsyncQueryHandler handler, int token, boolean deleteLocked,
                                          Collection<Long> threadIds) {
        for (long threadId : threadIds) {
            // The thread's draft state is set to false before its delete is queued.
            DraftManager.getInstance().setDraftState(threadId, false);
            handler.startDelete(token, threadId, getUri(threadId), deleteLocked ? null : "locked = 0", null);
        }
    }

    public static void deleteObsoleteThreads(AsyncQueryHandler handler, int token) {
        handler.startDelete(token, null, OBSOLETE_THREADS_URI, null, null);
    }

    /** Marks every unseen incoming message as seen. */
    public static void markAllAsSeen(Context context) {
        ContentValues values = new ContentValues(1);
        values.put("seen", 1);
        context.getContentResolver().update(SMS_URI, values, "seen = 0", null);
    }

    private void fill(Cursor cursor) {
        date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        messageCount = cursor.getInt(cursor.getColumnIndexOrThrow("message_count"));
        snippet = cursor.getString(cursor.getColumnIndexOrThrow("snippet"));
        // A read value of 0 marks the thread unread, and any error count above 0 marks it as
        // failed.
        hasUnread = cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 0;
        hasError = cursor.getInt(cursor.getColumnIndexOrThrow("error")) > 0;
        // recipient_ids holds space-separated canonical-address ids; "4 9" resolves ids 4 and 9 in
        // turn. Each token must be numeric or parseLong throws, and ids with no address are
        // skipped.
        String ids = cursor.getString(cursor.getColumnIndexOrThrow("recipient_ids"));
        // A new list replaces the old one instead of being changed in place, so callers still
        // holding the old list keep it unchanged.
        recipients = new RecipientList();
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(" ")) {
                String address = getAddress(Long.parseLong(id));
                if (address != null) {
                    recipients.add(Contact.get(address, false));
                }
            }
        }
    }

    /** The canonical address with this id; the whole table is read again on a miss. */
    private String getAddress(long id) {
        // loadAddresses locks the same map again, which Java allows. An id the table never
        // contains causes the whole table to be read again on every lookup.
        synchronized (addressCache) {
            String address = addressCache.get(id);
            if (address == null) {
                loadAddresses(context);
                address = addressCache.get(id);
            }
            return address;
        }
    }

    private static void loadAddresses(Context context) {
        Cursor cursor = context.getContentResolver().query(ADDRESSES_URI, new String[]{"_id", "address"},
                null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // The map lock is held only while rows are copied in, not during the provider query.
            synchronized (addressCache) {
                while (cursor.moveToNext()) {
                    addressCache.put(cursor.getLong(0), cursor.getString(1));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /** Gives the conversation a thread id when it has none yet. */
    public synchronized void prepare() {
        // A thread id is only requested when the conversation has none and recipients are known;
        // otherwise there is nothing to ask for.
        if (threadId <= 0 && !recipients.isEmpty()) {
            threadId = getOrCreateThreadId(context, recipients.getNumbers());
        }
    }

    /** Forgets the thread id after the thread was deleted. */
    public synchronized void reset() {
        // The instance lock is taken before the cache lock. Removing the entry makes the next
        // get() build a new instance for the old id.
        synchronized (cache) {
            cache.remove(threadId);
        }
        threadId = 0;
    }

    /** Marks the thread's messages read and seen. */
    public void setRead(boolean read) {
        // Passing false, or calling before a thread exists, returns without changing anything.
        if (!read || threadId <= 0) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("read", 1);
        values.put("seen", 1);
        // Only rows still unread or unseen are updated, so rows already marked are not rewritten.
        context.getContentResolver().update(getUri(), values, "read = 0 OR seen = 0", null);
        // The flag is cleared locally so the list shows the thread as read before any requery.
        hasUnread = false;
    }

    public synchronized long getThreadId() {
        return threadId;
    }

    /** The thread's conversations/# URI, or null while it has no thread id. */
    public synchronized Uri getUri() {
        return threadId <= 0 ? null : getUri(threadId);
    }

    public RecipientList getRecipients() {
        return recipients;
    }

    public boolean hasNewMessages() {
        return hasUnread;
    }

    public boolean hasErrors() {
        return hasError;
    }

    public boolean hasDraft() {
        // Without a thread id there is no draft to look up, so the result is false.
        return threadId > 0 && DraftManager.getInstance().hasDraft(threadId);
    }

    public long getDate() {
        return date;
    }

    public String getSnippet() {
        return snippet;
    }

    public int getMessageCount() {
        return messageCount;
    }

    /**
     * The next fill from a cursor row overwrites this value.
     */
    public void setMessageCount(int count) {
        messageCount = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

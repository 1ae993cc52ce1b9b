/*
 * Builds and posts the status bar notifications of the messaging and calling features: the summary
 * of unseen incoming SMS, the notices for failed sends and downloads, the check-in reminder, the
 * missed-call notice, and the foreground notices for incoming, dialing and ongoing calls.
 * New-message work runs off the caller's thread. updateNewMessageIndicator reads the unseen SMS
 * through collectUnseenSms into a newest-first set. postMessageNotification then picks a
 * single-message, one-thread or many-thread layout and attaches a quick-reply action. Failure
 * notices rest on queryUndelivered, whose count and thread ids decide both the text and where a
 * tap leads. Static state is shared across calls: registerDeletedReceiver must run before any
 * message notification is posted, and setActiveThreadId decides whether a new message is posted or
 * only sounded.
 */
package call.free.international.phone.callfree.module.message.transaction;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;

import app.data.SqliteWrapper;
import app.messaging.Contact;
import app.util.image.PhoneNumberHelper;
import call.free.international.phone.call.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import call.free.international.phone.callfree.module.dial.calling.CallingActivity;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.activity.MessagingPreferenceActivity;
import call.free.international.phone.callfree.module.twilio.CallManagerService;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import messaging.Conversation;
import phone.PhoneFormatter;
import telephony.OutboxManager;
import util.DateFormatter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This helper class manages the view for the notification in the status bar.
 */
public class MessagingNotification {
    /**
     * Fixed ids let notify() replace, and cancelNotification() remove, one kind of notice at a
     * time; SUMSG_NOTIFICATION_ID carries the single summary of unseen messages.
     */
    private static final int SUMSG_NOTIFICATION_ID = 123;
    private static final int MMS_FAILED_NOTIFICATION_ID = 789;
    private static final int MMS_DOWNLOAD_FAIL_ID = 531;
    private static final int CALL_AUTO_MODE_NOTIFICATION_ID = 1601;
    /**
     * Shared by showIncomingCallNotification, showDialingNotification and
     * showOngoingCallNotification, so each of their startForeground calls replaces whichever call
     * notice is already shown.
     */
    private static final int CALL_INCOMING_NOTIFICATION_ID = 1602;
    private static final int CALL_MISSED_NOTIFICATION_ID = 1604;
    private static final int CHECK_IN_NOTIFICATION_ID = 1605;
    private static final String TAG = "Mms";

    private static final String[] mmsProjection = new String[] {
            "thread_id",
            "date",
            "_id",
            "sub",
            "sub_cs",
    };

    /**
     * Reads use fixed column indices, so this order matters: 0 thread_id, 1 date, 2 address, 4
     * body.
     */
    private static final String[] smsProjection = new String[] {
            "thread_id",
            "date",
            "address",
            "subject",
            "body"
    };

    /**
     * Single column read by getThreadIdForUri, which looks it up by name rather than by index.
     */
    private static final String[] threadIdProjection = new String[] {
         "thread_id"
    };

    /**
     * queryUndelivered reads column 0 of each row as a thread id.
     */
    private static final String[] undeliveredProjection = new String[] {
            "thread_id"
    };

    /**
     * One comparator instance orders every accumulator by date, newest first.
     */
    private final static NewestFirstComparator newestFirstComparator = new NewestFirstComparator();

    /**
     * Provider of undelivered messages; queryUndelivered counts its rows with read=0.
     */
    private static final Uri undeliveredUri = Uri.parse("content://com.prinono.callfree.conv/undelivered");
    /**
     * Guards activeThreadId, which setActiveThreadId writes on the caller's thread and
     * updateNewMessageIndicator reads on its background thread.
     */
    private static final Object lock = new Object();
    /**
     * Set by registerDeletedReceiver; postMessageNotification wraps deletedIntent as the delete
     * intent, so registration has to happen before the first message notification is posted.
     */
    private static Intent deletedIntent;
    private static Intent deletedExpiredIntent;
    private static float density;
    /**
     * Thread of the conversation on screen; a new message in that thread is sounded but not
     * posted.
     */
    private static long activeThreadId;
    /**
     * One receiver instance handles both delete actions once registerDeletedReceiver has
     * registered it.
     */
    private static MessagingNotification.OnDeletedReceiver deletedReceiver = new MessagingNotification.OnDeletedReceiver();

    /**
     * Built with the no-argument constructor when the class is first initialized, so it posts to
     * the looper of that thread; delivery toasts and the ringtone stop timer run there.
     */
    private static Handler handler = new Handler();

    /**
     * Reused buffer for the quick-reply choices; postMessageNotification locks on it while
     * clearing and refilling, so posts running at the same time do not mix their lists.
     */
    private static List<String> quickResponses = new ArrayList();


    /** Holds one line of the inbox message */
    private static final class MessageInfo {
        /**
         * Whether this message should alert; collectUnseenSms always passes true.
         */
        public final boolean alert;
        /**
         * Opens the conversation of this message's thread; it becomes the tap target when only one
         * thread is unseen.
         */
        public final Intent intent;
        public final String subject;
        public final String body;
        /**
         * Text of the form "name: subject body" with the name prefix styled; shown as the ticker
         * for the newest message when the post alerts.
         */
        public final CharSequence ticker;
        public final long date;
        /**
         * The sender name alone, used as the notification title when only one thread is unseen.
         */
        public final String summary;
        /**
         * Attachment image; the SMS path passes null.
         */
        public final Bitmap avatar;
        public final Contact contact;
        /**
         * Kind of message; the SMS path passes 0.
         */
        public final int type;
        public final long threadId;

        public MessageInfo(boolean alert, Intent intent, String body, String subject, CharSequence ticker, long date, String summary, Bitmap avatar, Contact contact, int type, long threadId) {
            this.alert = alert;
            this.intent = intent;
            this.body = body;
            this.subject = subject;
            this.ticker = ticker;
            this.date = date;
            this.summary = summary;
            this.avatar = avatar;
            this.contact = contact;
            this.type = type;
            this.threadId = threadId;
        }

        /**
         * Sort key read by NewestFirstComparator.
         */
        public long getDate() {
            return this.date;
        }

        /** Builds a line of the sender's name followed by the message body. */
        public CharSequence buildExpandedText(Context context) {
            // The name gets the primary text appearance and the body the subject appearance, so
            // the sender stands out in each inbox line.
            TextAppearanceSpan notificationSubjectSpan = new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
            TextAppearanceSpan notificationSubjectSpan2 = new TextAppearanceSpan(context, R.style.NotificationSubjectText);
            // Collapses a newline followed by whitespace into one newline, e.g. "hi\n
            // there\n\nbye" becomes "hi\nthere\nbye"; a null or empty body gives "".
            String itemText = (!TextUtils.isEmpty(this.body))?body.replaceAll("\\n\\s+", "\n"):"";
            SpannableStringBuilder infoText = new SpannableStringBuilder();
            // A null or empty name leaves the line with no prefix and no separator, only the body.
            String name = this.contact.getName();

            if(!TextUtils.isEmpty(name)) {
                infoText.append(name);
                infoText.setSpan(notificationSubjectSpan, 0, name.length(), 0);
            }

            String separator = context.getString(R.string.notification_separator);
            // The separator goes in only when both a name and a body are present, so a line never
            // starts or ends with it.
            if(itemText.length() > 0) {
                if(infoText.length() > 0) {
                    infoText.append(separator);
                }

                int before = infoText.length();
                infoText.append(itemText);
                // The span starts after the separator, so only the body text takes the subject
                // style.
                infoText.setSpan(notificationSubjectSpan2, before, before + itemText.length(), 0);
            }

            return infoText;
        }

        /**
         * Line for the big-text layouts: the styled subject, a newline, then the body as stored.
         * Messages from collectUnseenSms carry no subject, so their line is the body alone; a null
         * body leaves only the subject.
         */
        public CharSequence buildInboxLine(Context context) {
            TextAppearanceSpan notificationSubjectSpan = new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
            String itemText = (!TextUtils.isEmpty(this.body))?body.replaceAll("\\n\\s+", "\n"):"";
            SpannableStringBuilder infoText = new SpannableStringBuilder();
            if(!TextUtils.isEmpty(this.subject)) {
                infoText.append(this.subject);
                infoText.setSpan(notificationSubjectSpan, 0, this.subject.length(), 0);
            }

            if(this.body != null) {
                if(infoText.length() > 0) {
                    infoText.append('\n');
                }
                infoText.append(this.body);
            }
            return infoText;
        }
    }

    /** OnDeletedReceiver receives the notification dismissed intent, when the user
     * clears all the new message notifications, the app will mark all the new messages as seen.
     * It also reschedules the expiry reminder when that notification is dismissed.
     */
    public static class OnDeletedReceiver extends BroadcastReceiver {
        public OnDeletedReceiver() {
        }

        /**
         * Dismissing the message notification marks every message as seen. Dismissing the expiry
         * reminder reschedules it through CommonTools.setAlarm.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Log.isLoggable("Mms", 2)) {
                Log.v("Mms", "[MessagingNotification] clear notification: mark all msgs seen");
            }

            // The filter set up in registerDeletedReceiver lets only these two actions reach this
            // receiver.
            String action = intent.getAction();
            if(action.equals("com.prinono.callfree.NOTIFICATION_DELETED_ACTION")) {
                Conversation.markAllAsSeen(context);
            } else if(action.equals("com.prinono.callfree.NOTIFICATION_DELETED_EXPIRED_ACTION")) {
                // The long extra named actionTime must be positive for a reschedule; expiredTime
                // is an end time in milliseconds, and the reminder window starts one day before
                // it.
                long threadId = intent.getLongExtra("actionTime", 0L);
                long endTime = intent.getLongExtra("expiredTime", 0L);
                long startTime = endTime - 86400000L;
                long time = System.currentTimeMillis();
                // Rescheduling happens only while that window start still lies in the future;
                // otherwise the dismissal is simply dropped.
                if(threadId > 0L && startTime > 0L && startTime > time) {
                    try {
                        // Whole days left until the end time, truncated; e.g. an end 3.5 days
                        // ahead gives 3, which is stored under pref_expired_cancel_day.
                        int days = (int)((endTime - time) / 86400000L);
                        AppPrefs.getInstance().getPrefs().edit().putInt("pref_expired_cancel_day", days).commit();
                        int removeDays = days - 1;
                        if(removeDays < 0) {
                            return;
                        }

                        // Steps back at least ten days from the window start: with 3 days left,
                        // removeDays is 2, num is 10, and the new start is the end time minus 11
                        // days.
                        long num = Math.max(10, removeDays);
                        startTime -= 86400000L * num;
                        // The received intent, extras included, is handed to CommonTools.setAlarm
                        // along with the new start time.
                        CommonTools.setAlarm(context, startTime, 100, intent);
                    } catch (Exception e) {
                        return;
                    }

                }
            }

        }
    }

    /**
     * Creates the channels that the notifications below post to, so that they exist from the start.
     * The message channel gets the lights and badge that postMessageNotification gives it.
     */
    public static void initChannels(Context context) {
        // Notification channels exist only from API 26; older versions rely on the
        // per-notification defaults set by each method below.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = context.getString(R.string.app_name);
        // These ids must match the strings that each show or post method passes to setChannelId.
        NotificationChannel message = new NotificationChannel("message channel", name, NotificationManager.IMPORTANCE_DEFAULT);
        message.enableLights(true);
        message.setLightColor(Color.GREEN);
        message.setShowBadge(true);
        manager.createNotificationChannel(message);
        for (String id : new String[]{"download fail channel", "incoming channel", "miss call channel", "check in channel"}) {
            manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Low importance keeps the dialing and ongoing-call notices silent.
        for (String id : new String[]{"dialing channel", "ongoing channel"}) {
            manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Updates the new message indicator on a background thread.
     */
    public static void updateNewMessageIndicatorInBackground(final Context context, final long threadId, final boolean shouldToast) {
        // Each call starts its own thread, so several updates can run at the same time.
        new Thread(new UpdateIndicatorRunnable(context, threadId, shouldToast),
                "MessagingNotification.nonBlockingUpdateNewMessageIndicator").start();
    }

    /**
     * Posts a reminder that clears itself when tapped and reopens MainActivity on top of its task.
     */
    public static void showCheckInNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so the
        // newly built intent is the one that fires.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentText(context.getResources().getString(R.string.notification_check_in_tip))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_logo_noti)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // initChannels created the channel at start.
        builder.setChannelId("check in channel");
        // Because the id is fixed, a repeat call replaces the earlier reminder instead of adding
        // one.
        mNotificationManager.notify(CHECK_IN_NOTIFICATION_ID, builder.build());
    }

    /**
     * Same as notifyFailedMessages(context, false): a quiet notice about undelivered messages,
     * shown only when queryUndelivered finds some.
     */
    public static void notifySendFailed(final Context context) {
        postFailedNotification(context, false, 0, false);
    }

    /* Builds a toast for the most recently delivered outgoing SMS, if any.
     */
    private static final DeliveryToast getDeliveryToast(final Context context) {

        // Reads outgoing rows (type 2) with status 0 in ascending date order, so moveToLast lands
        // on the latest one.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), OutboxManager.CONTENT_URI, smsProjection, "(type = 2 AND status = 0)", (String[])null, "date");
        if(c == null) {
            return null;
        } else {
            try {
                if(c.moveToLast()) {
                    // Column 2 of smsProjection is the address, formatted for display in the
                    // toast.
                    String number = PhoneNumberHelper.formatForDisplay(c.getString(2));
                    String message = context.getString(R.string.delivery_toast_body, number);
                    // A duration of 3000 ms maps to Toast.LENGTH_LONG in DeliveryToastRunnable.
                    DeliveryToast toast = new DeliveryToast(message, 3000L);
                    return toast;
                }

                return null;
            } finally {
                // The cursor is closed on every path, including the return inside the try block.
                c.close();
            }
        }

    }

    // Plays the new message ringtone and stops it after five seconds.
    private static void playNewMessageRingtone(final Context context) {
        // Falls back to the platform default notification sound when no ringtone is stored; an
        // empty stored value means no sound.
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
        String newMessageRingtonename = prefs.getString("pref_key_msg_ringtone", RingtoneManager.getDefaultUri(2).toString());
        if(!CommonTools.isMsgMute(context) && !TextUtils.isEmpty(newMessageRingtonename)) {
            Uri ringtoneUri = Uri.parse(newMessageRingtonename);
            final NotificationPlayer player = new NotificationPlayer("Mms");
            player.play(context, ringtoneUri, false, 5, 0.25F);
            // Playback is stopped five seconds later on the class handler, however long the
            // ringtone is.
            handler.postDelayed(new StopRingtoneRunnable(player), 5000L);
        }
    }

    /**
     * Registers the receiver for NOTIFICATION_DELETED_ACTION and NOTIFICATION_DELETED_EXPIRED_ACTION deleted intents.
     */
    public static void registerDeletedReceiver(final Context context) {
        // Registering through the given context ties the receiver to that context's lifetime; the
        // two intents built below carry the same actions, so their broadcasts reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.prinono.callfree.NOTIFICATION_DELETED_ACTION");
        intentFilter.addAction("com.prinono.callfree.NOTIFICATION_DELETED_EXPIRED_ACTION");
        // From API 33 a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(deletedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(deletedReceiver, intentFilter);
        }
        // Built here and read later by postMessageNotification, which therefore depends on this
        // method having run.
        deletedIntent = new Intent("com.prinono.callfree.NOTIFICATION_DELETED_ACTION");
        deletedExpiredIntent = new Intent("com.prinono.callfree.NOTIFICATION_DELETED_EXPIRED_ACTION");
        // Stores the screen density in the shared static field.
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Shows nothing unless the caller asked for a toast and isNotificationsBackupEnabled returns
     * true; the toast is posted to the class handler because a Toast needs a looper thread.
     */
    private static void postDeliveryToast(Context context, final boolean shouldToast, CharSequence text, long duration) {
        if(shouldToast) {
            if(!MessagingPreferenceActivity.isNotificationsBackupEnabled(context)) {
                return;
            }
            handler.post(new DeliveryToastRunnable(context, text, duration));
        }
    }

    /**
     * Checks to see if there are any "failed" or "undelivered" messages.
     * return the number of failed message ,if no failed message , return zero.
     * threadId[0] receives the first thread id; threadId[1] receives it too if all
     * failed messages belong to that thread, otherwise zero.
     */
    private static int queryUndelivered(Context context, long[] threadId) {
        // Counts every row with read=0; the count is taken before any row is read.
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), undeliveredUri, undeliveredProjection, "read=0", (String[])null, (String)null);
        if(cursor == null) {
            return 0;
        } else {
            int count = cursor.getCount();
            try {
                // With a null array or an empty result nothing is written, so callers keep their
                // initial values.
                if(threadId != null && cursor.moveToFirst()) {
                    threadId[0] = cursor.getLong(0);
                    if(threadId.length >= 2) {
                        long first = threadId[0];
                        boolean foundSecond = false;

                        // Stops at the first row whose thread differs; e.g. threads 5, 5, 5 give
                        // {5, 5}, and threads 5, 7 give {5, 0}.
                        while(cursor.moveToNext()) {
                            if(cursor.getLong(0) != first) {
                                foundSecond = true;
                                break;
                            }
                        }

                        threadId[1] = foundSecond? 0L:first;
                    }
                }
                return count;
            } finally {
                cursor.close();
            }
        }
    }


    /**
     * Callers pass the id of the conversation now shown; updateNewMessageIndicator compares each
     * new message's thread against it.
     */
    public static void setActiveThreadId(long threadId) {
        synchronized (lock) {
            activeThreadId = threadId;
        }
    }

    /**
     * Looks at the unseen incoming SMS to derive names, bodies and timestamps
     * needed to build the notification.
     *
     * @param context
     *            the context we're running in
     * @param newMsgThreadId
     *            of the newly received message
     * @param shouldToast
     *            whether to show the delivery toast
     */

    public static void updateNewMessageIndicator(final Context context, final long newMsgThreadId, final boolean shouldToast) {
        // Auto mode exits before the database is queried. Texts come through the app's own server,
        // so being the default SMS app is not required.
        if(MessagingPreferenceActivity.isAutoMode(context)) {
            return;
        }

        // A TreeSet uses the comparator to decide equality, so two messages with the same date
        // count as one and only the first one added is kept; the set's first element is the newest
        // message.
        SortedSet<MessagingNotification.MessageInfo> accumulator = new TreeSet(newestFirstComparator);
        // Holds the thread ids of the unseen messages; its size is the number of distinct threads,
        // which postMessageNotification uses to choose the layout.
        Set<Long> unknownSenders = new HashSet(4);
        // Look at all unseen incoming SMS in the database.

        collectUnseenSms(context, unknownSenders, accumulator);
        DeliveryToast toast;
        // With no unseen SMS left the summary is removed, and the delivery toast is still checked
        // below.
        if(accumulator.isEmpty()) {
            cancelNotification(context, SUMSG_NOTIFICATION_ID);
        } else {
            if(Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "blockingUpdateNewMessageIndicator: count=" + accumulator.size() + ", newMsgThreadId=" +newMsgThreadId);
            }

            boolean needPlayRingtone;
            synchronized (lock) {
                // All three must hold: a real thread id, the thread on screen, and that thread
                // among the unseen ones. Only then is the ringtone played with no notification,
                // and the early return also skips the delivery toast.
                if(newMsgThreadId > 0L && newMsgThreadId == activeThreadId && unknownSenders.contains(Long.valueOf(newMsgThreadId))) {
                    // We are currently viewing the conversation that the new message belongs to - don't put
                    // up a notification, but do play the notification sound
                    playNewMessageRingtone(context);
                    return;
                }
                // -2 is the value getThreadIdForUri returns for an unknown thread; such updates
                // refresh the notification with no ticker, vibration or sound.
                needPlayRingtone = (newMsgThreadId != -2L);
            }
            postMessageNotification(context, needPlayRingtone, unknownSenders.size(), accumulator, newMsgThreadId);
        }
        //handler the delivery
        toast = getDeliveryToast(context);
        // Runs whether or not a notification was posted; show still applies the shouldToast and
        // preference checks.
        if( null != toast) {
            toast.show(context, shouldToast);
        }
        // Both collections are local to this call, so clearing them only drops their references
        // early.
        accumulator.clear();
        unknownSenders.clear();
    }

    /**
     * The AsyncTask runs UndeliveredMessagesTask.doInBackground off the caller's thread.
     */
    public static void updateUndeliveredIndicatorAsync(Context context) {
        (new UndeliveredMessagesTask(context)).execute(new Void[0]);
    }


    // Cancels the failed message notification if all failed messages belong to the given thread.
    public static void showUndeliveredIfLatest(Context context, long threadId) {
        // If there are no undelivered rows, failedCount is 0 and the zeros stay, so nothing is
        // cancelled.
        long[] latestThreadIds = new long[]{0L, 0L};
        int failedCount = queryUndelivered(context, latestThreadIds);
        if(failedCount > 0 && latestThreadIds[0] == threadId && latestThreadIds[1] != 0L) {
            cancelNotification(context, MMS_FAILED_NOTIFICATION_ID);
        }
    }

    /*
     *validate the intent whether is failed download intent
     *
     */
    public static boolean isFailedDownloadIntent(Intent intent) {
        // The flag is written by postFailedNotification on the intent it builds for download
        // failures.
        return intent != null && intent.getBooleanExtra("failed_download_flag", false);
    }

    /**
     * Shows the incoming call notification and puts the service in the foreground.
     */
    public static void showIncomingCallNotification(Context context, String phoneNumber, Service callService) {

        //for hang up this incoming call
        Intent hangUpIntent = new Intent(context, CallManagerService.class);
        // The hang-up and answer PendingIntents share request code 0 but differ in action, so the
        // platform keeps them apart instead of merging them.
        hangUpIntent.setAction("com.prinono.callfree.REJECT_CALL");
        PendingIntent pendingHangUpIntent = PendingIntent
                .getService(context, 0, hangUpIntent, PendingIntent.FLAG_IMMUTABLE);

        //for answer the incoming call
        Intent answerCalintent = new Intent(context, CallManagerService.class);
        answerCalintent.setAction("com.prinono.callfree.ACTION_ANSWER");
        PendingIntent pendingAnswerCallIntent = PendingIntent
                .getService(context, 0, answerCalintent, PendingIntent.FLAG_IMMUTABLE);

        //opens the calling screen to answer the call
        Intent notificationIntent = new Intent(context, CallingActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the calling screen start from the service or notification
        // context rather than from an activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction("com.prinono.callfree.ANWSER_CALL");
        notificationIntent.putExtra("number", phoneNumber);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        // The content intent opens CallingActivity with the number, with no parent stack behind
        // it.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Shows the contact name when the number is in the contacts, otherwise the formatted
        // number.
        Contact contactInfo = Contact.get(phoneNumber, true);
        String contactName = null;
        if(contactInfo.existsInContacts()) {
            contactName = contactInfo.getName();
        }else {
            contactName = PhoneFormatter.formatNumber(phoneNumber);
        }
        builder.setContentTitle(contactName)
                .setContentText(context.getString(R.string.incoming_call))
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_logo_noti)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .addAction(R.drawable.ic_noti_hangup, context.getString(R.string.hang_up), pendingHangUpIntent)
                .addAction(R.drawable.ic_noti_answer, context.getString(R.string.answer), pendingAnswerCallIntent);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // The channel is created here as well, with lights, so it exists even if initChannels has
        // not run.
        if (Build.VERSION.SDK_INT >= 26) {
            String id = "incoming channel";
            String name = context.getResources().getString(R.string.app_name);
            NotificationChannel  notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(id);
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }


        final Notification notif = builder.build();
        notif.icon = R.drawable.ic_logo_noti;
        // FLAG_NO_CLEAR keeps the notice from being cleared by the user while the call is ringing.
        notif.flags = notif.flags | Notification.FLAG_NO_CLEAR;

        // Moves the passed service into the foreground with this notification; the id is shared
        // with the dialing and ongoing notices.
        callService.startForeground(CALL_INCOMING_NOTIFICATION_ID, notif);
    }

    /**
     * Joins the contact names with the localized comma, e.g. "Ann, Bob"; a single span styles the
     * whole line.
     */
    private static CharSequence buildSenderNames(Context context, ArrayList<MessageInfo> messages) {
        TextAppearanceSpan notificationSubjectSpan = new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
        String separator = context.getString(R.string.enumeration_comma);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        int count = messages.size();

        for(int i = 0; i < count; ++i) {
            if(i > 0) {
                spannableStringBuilder.append(separator);
            }
            spannableStringBuilder.append(messages.get(i).contact.getName());
        }
        spannableStringBuilder.setSpan(notificationSubjectSpan, 0, spannableStringBuilder.length(), 0);
        return spannableStringBuilder;
    }

    // Collects the unseen incoming SMS and their thread ids
    private static final void collectUnseenSms(Context context, Set<Long> unknownSenders, SortedSet<MessagingNotification.MessageInfo> accumulator) {
        // Only incoming unseen rows are read, newest first.
        Cursor uri = SqliteWrapper.query(context, context.getContentResolver(), OutboxManager.CONTENT_URI, smsProjection, "(type = 1 AND seen = 0)", (String[])null, "date desc");
        // A null cursor leaves both collections empty, which updateNewMessageIndicator treats as
        // nothing unseen.
        if(uri == null) {
            return;
        }
        try {
            while(uri.moveToNext()) {
                String address = uri.getString(2);
                Contact contact = Contact.get(address, false);
                String body = uri.getString(4);
                long threadId = uri.getLong(0);
                long timeMillis = uri.getLong(1);
                if(Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "addSmsNotificationInfos: count=" + uri.getCount() + ", addr=" + address + ", thread_id=" + threadId);
                }
                // Each row becomes an alerting MessageInfo with no subject, no image and type 0,
                // keyed by its date in the sorted set.
                accumulator.add(createNotificationInfo(context, true, address, body, null, threadId, timeMillis, null, contact, 0));
                // The set keeps each thread id once, so its size counts threads, not messages.
                unknownSenders.add(threadId);
                unknownSenders.add(Long.valueOf(uri.getLong(0)));
            }
        } finally {
            uri.close();
        }

    }

    /**
     * Builds the notification info of a single message.
     */
    private static final MessageInfo createNotificationInfo(Context context, boolean alert, String address, String body, String subject, long threadId, long timeMillis, Bitmap attachmentBitmap, Contact contactInfo, int type) {
        // The tap target is the conversation of this thread.
        Intent intent = ComposeMessageActivity.createIntent(context, threadId);

        // setFlags replaces any flags createIntent already set with this one combined value.
        intent.setFlags(872415232);
        String title = buildNotificationText(context, address, (String)null, (String)null).toString();
        // Cuts the trailing ": " that buildNotificationText adds, e.g. "Ann: " becomes "Ann"; an
        // empty name gives "".
        title = title.substring(0, title.length() - 2);
        // The ticker carries the body too, with its newlines flattened to spaces.
        CharSequence ticker = buildNotificationText(context, address, subject, body);
        return new MessageInfo(alert, intent, body, subject, ticker, timeMillis, title, attachmentBitmap, contactInfo, type, threadId);
    }

    /**
     * Builds a single line of the form "name: subject body"; e.g. name Ann, no subject and body
     * "hi\nyou" give "Ann: hi you".
     */
    protected static CharSequence buildNotificationText(Context context, String from, String subject, String message) {
        String address = Contact.get(from, true).getName();
        // A null name gives an empty prefix; newline and carriage-return characters become spaces
        // so the text stays on one line.
        StringBuilder buf = new StringBuilder(address == null?"":address.replace('\n', ' ').replace('\r', ' '));
        buf.append(':').append(' ');
        // offset marks the end of the "name: " prefix, the only part that the StyleSpan covers.
        int offset = buf.length();
        if(!TextUtils.isEmpty(subject)) {
            subject = subject.replace('\n', ' ').replace('\r', ' ');
            // A trailing space separates the subject from the body that follows.
            buf.append(subject).append(' ');
        }

        if(!TextUtils.isEmpty(message)) {
            message = message.replace('\n', ' ').replace('\r', ' ');
            buf.append(message);
        }

        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(1), 0, offset, 33);
        return spanText;
    }

    /**
     * Cancels the notification with the given id.
     */
    public static void cancelNotification(Context context, int notificationId) {
        // Cancelling an id that is not currently shown has no effect.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.v("Mms", "cancelNotification");
        notificationManager.cancel(notificationId);
    }

    /**
     * Builds and posts the summary for the messages in accumulator, which must be non-empty and
     * sorted newest first. alert turns on the ticker, vibration and sound; uniqueThreads picks the
     * tap target and the layout; threadId travels in the quick-reply intent.
     */
    @SuppressLint("StringFormatMatches")
    private static void postMessageNotification(Context context, boolean alert, int uniqueThreads, SortedSet<MessageInfo> accumulator, long threadId) {
        Intent clickIntent;
        int defaults;
        // Nothing is posted when isNotificationsBackupEnabled returns false.
        if(!MessagingPreferenceActivity.isNotificationsBackupEnabled(context)) {
            return;
        }

        int count = accumulator.size();
        // first() is the newest message; it supplies the timestamp, the ticker, the single-thread
        // title and the tap target.
        MessageInfo mostRecentNotification = accumulator.first();
        CharSequence tickerText = null; // The ticker text of only the most recent message
        String title = null;      // The name of the thread
        Bitmap iconBitmap = null;

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
                .setWhen(mostRecentNotification.date);

        if (alert) {
            tickerText = mostRecentNotification.ticker;
            noti.setTicker(tickerText);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Resources res = context.getResources();


        // With several threads a tap opens the conversation list, and the title is the message
        // count, e.g. 5 messages.
        if (uniqueThreads > 1) {
            clickIntent = new Intent(Intent.ACTION_MAIN);
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            clickIntent.setType("vnd.android-dir/mms-sms"); // the MIME type of the conversation list
            // In this version the conversation list is MainActivity's Messages tab, which it shows for that type.
            clickIntent.setClass(context, MainActivity.class);
            stackBuilder.addNextIntent(clickIntent);

            title = context.getString(R.string.message_count_notification, count);
        } else {
            // We've got a single message
            title = mostRecentNotification.summary;

            // A null avatar leaves iconBitmap null, which later drops the summary text in the
            // one-thread big-text layout.
            BitmapDrawable contactDrawable = (BitmapDrawable)mostRecentNotification.contact.getAvatar(context, null);
            if (contactDrawable != null) {
                Bitmap original = contactDrawable.getBitmap();
                iconBitmap = original;
                if (original != null) {
                    // Scale contact photos smaller than the platform's large icon up to its size.
                    int iconWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    int iconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    // Only the height is compared; a shorter photo is scaled to the full
                    // large-icon width and height.
                    if (original.getHeight() < iconHeight) {
                        iconBitmap = Bitmap.createScaledBitmap(original, iconWidth, iconHeight, true);
                    }

                    if (iconBitmap != null) {
                        noti.setLargeIcon(iconBitmap);
                    }
                }
            }

            // The parent stack of ComposeMessageActivity gives Back from the opened conversation
            // somewhere to return to.
            stackBuilder.addParentStack(ComposeMessageActivity.class);
            stackBuilder.addNextIntent(mostRecentNotification.intent);
        }

        noti.setSmallIcon(R.drawable.stat_notify_sms);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each post replace the extras of the
        // earlier tap intent.
        noti.setContentTitle(title).setPriority(Notification.PRIORITY_DEFAULT).setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        noti.setCategory(Notification.CATEGORY_MESSAGE);

        // Adds the lookup URI of each message's contact, repeats included, so the system can tie
        // the notification to people.
        for (MessageInfo info : accumulator) {
            Uri handle = info.contact.getLookupKey();
            // Let the system know the recent handles of incoming messages. Only available in the sdk >= 21
            if (handle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                noti.addPerson(handle.toString());
            }
        }
        //Let the system know the sound,light and vibrate of incoming messages Only available in the sdk >= 26
        NotificationChannel  notificationChannel = null;
        // A new channel object with the shared id; the settings below go into it, and it is
        // registered at the end.
        if (Build.VERSION.SDK_INT >= 26) {
            String id = "message channel";
            String name = context.getResources().getString(R.string.app_name);
            notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        }
        defaults = 0;
        // In auto mode no vibration, sound or lights are set at all.
        if (!MessagingPreferenceActivity.isAutoMode(context)) {
            // Do not vibrate, play a sound, if we're not supposed to alert the
            // user.
            if (alert) {
                // Vibrate if set
                SharedPreferences sp = AppPrefs.getInstance().getPrefs();
                boolean canVibrate = false;
                // An explicit vibrate switch wins; without one, the vibrateWhen value must be
                // "always".
                if (sp.contains("pref_key_vibrate")) {
                    if (sp.getBoolean("pref_key_vibrate", false)) canVibrate = true;
                } else {
                    if (sp.contains("pref_key_vibrateWhen")) {
                        String vibrateWhen =
                                sp.getString("pref_key_vibrateWhen", null);
                        canVibrate = "always".equals(vibrateWhen);
                    }
                }
                if (canVibrate) {
                    // Before API 26 vibration goes into the defaults bitmask; from 26 it becomes a
                    // channel setting with a fixed pattern.
                    if (Build.VERSION.SDK_INT < 26 || notificationChannel == null) {
                        defaults |= Notification.DEFAULT_VIBRATE;
                    } else {
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(new long[] { 100, 100,
                                200 });
                    }

                }
                String ringtoneStr = sp.getString("pref_key_msg_ringtone",
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

                // Sound is turned off when messages are muted or the stored ringtone is empty.
                boolean isNoRingtoneOnNotification = CommonTools.isMsgMute(context);
                if (isNoRingtoneOnNotification || TextUtils.isEmpty(ringtoneStr)) {
                    isNoRingtoneOnNotification = true;
                }

                Uri ringtone = null;
                if (!isNoRingtoneOnNotification) {
                    ringtone = Uri.parse(ringtoneStr);
                }

                if (Build.VERSION.SDK_INT < 26 || notificationChannel == null) {
                    // A null sound on the builder means a silent notification before API 26.
                    noti.setSound(isNoRingtoneOnNotification ? null : Uri.parse(ringtoneStr));
                }else {
                    if (ringtone != null) {
                        notificationChannel.setSound(ringtone, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                    }else {
                        // A null sound makes the channel silent.
                        notificationChannel.setSound(null,null);
                    }
                }
            }

            if (Build.VERSION.SDK_INT < 26 || notificationChannel == null) {
                defaults |= Notification.DEFAULT_LIGHTS;
            }else {
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setShowBadge(true);
            }
        }

        // From API 26 the channel carries sound and lights and the defaults bitmask is not used;
        // before 26 the bitmask is applied instead.
        if (Build.VERSION.SDK_INT >= 26 && notificationChannel != null) {
            notificationManager.createNotificationChannel(notificationChannel);
            noti.setChannelId(notificationChannel.getId());
        }else {
            noti.setDefaults(defaults);
        }

        // Dismissing the notice broadcasts deletedIntent, which OnDeletedReceiver turns into
        // Conversation.markAllAsSeen.
        PendingIntent deletedPendingIntent = PendingIntent.getBroadcast(context, 0, deletedIntent, PendingIntent.FLAG_IMMUTABLE);
        noti.setDeleteIntent(deletedPendingIntent);

        CharSequence[] stockcharseqence;
        // The list is refilled and copied to an array under its own lock, so the choices stay
        // fixed once the block is left.
        synchronized (quickResponses) {
        quickResponses.clear();
        String quick_responses = AppPrefs.getInstance().getPrefs().getString("pref_quick_response_list", null);
        // With no stored list the resource defaults are used; otherwise the stored JSON array of
        // strings is parsed with Gson.
        if(TextUtils.isEmpty(quick_responses)) {
            List<String> charsequence = Arrays.asList(context.getResources().getStringArray(R.array.default_quick_response));
            quickResponses.addAll(charsequence);
        }else {
            Gson gson = new Gson();
            Type type = new QuickResponseTypeToken().getType();
            List<String> list = (List<String>)gson.fromJson(quick_responses, type);
            quickResponses.addAll(list);
        }

        int inCount = quickResponses.size();
        stockcharseqence = quickResponses.toArray(new String[inCount]);
        }
        String replyLabel = context.getString(R.string.reply);
        String label = context.getString(R.string.reply);
        // The RemoteInput key names the typed or chosen reply in the broadcast's results; the
        // stored quick responses become its choices.
        RemoteInput remoteInput = (new RemoteInput.Builder("com.prinono.callfree.modules.wear.notifications.QUICK_REPLY")).setLabel(label).setChoices(stockcharseqence).build();
        Intent replyIntent = new Intent("com.prinono.callfree.modules.wear.notifications.ACTION_WEAR")
                .setPackage(context.getPackageName())
                .putExtra("com.prinono.callfree.modules.wear.notifications.EXTRA_THREAD_ID", threadId);
        // Must be mutable so the system can add the reply text. The fixed request code 10001 with
        // FLAG_UPDATE_CURRENT means the thread id from the latest post is the one every open reply
        // action sends.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10001, replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action action = (new NotificationCompat.Action.Builder(R.drawable.ic_reply, replyLabel, pendingIntent))
                .addRemoteInput(remoteInput)
                .build();
        // The reply action is attached only through the wearable extender.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        wearableExtender.addAction(action);
        noti.extend(wearableExtender);

        Notification note;
        // A single message shows its inbox line both as content text and as big text.
        if(count == 1) {
            noti.setContentText(mostRecentNotification.buildInboxLine(context));
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(noti);
            bigText.bigText(mostRecentNotification.buildInboxLine(context));
            note = bigText.build();

        }else {
            String spaceTag = " ";
            if(uniqueThreads == 1) {
                // Show a single notification -- big style with the text of all the messages
                SpannableStringBuilder buf = new SpannableStringBuilder();
                MessageInfo[] messageArray = accumulator.toArray(new MessageInfo[count]);

                // Walks the newest-first array backwards so the text reads oldest to newest; e.g.
                // messages at 100, 200 and 300 appear in that order.
                for(int bd = messageArray.length - 1; bd >= 0; --bd) {
                    buf.append(messageArray[bd].buildInboxLine(context));
                    if(bd != 0) {
                        buf.append('\n');
                    }
                }
                noti.setContentText(context.getString(R.string.message_count_notification, count));
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(noti);
                // A single space is set as summary only when a large icon exists; otherwise there
                // is no summary.
                bigText.bigText(buf).setSummaryText(iconBitmap == null ? null : spaceTag);
                note = bigText.build();
            } else {
                // Show a single notification - inbox style with one line for
                // each of up to 8 threads.
                HashSet<Long> filterTheads = new HashSet(count);
                // Keeps the first, that is the newest, message of each thread; e.g. A at 300, B at
                // 200 and A at 100 leave A at 300 and B at 200, and the content text names A and
                // B.
                ArrayList<MessageInfo> accumulatorTheads = new ArrayList();

                for(MessageInfo bigFormattedText : accumulator) {
                    if (!filterTheads.contains(bigFormattedText.threadId)) {
                        filterTheads.add(bigFormattedText.threadId);
                        accumulatorTheads.add(bigFormattedText);
                    }
                }

                noti.setContentText(buildSenderNames(context, accumulatorTheads));
                NotificationCompat.InboxStyle senderTexts = new NotificationCompat.InboxStyle(noti);
                senderTexts.setSummaryText(" ");
                // The inbox shows at most 8 thread lines; further threads appear only in the
                // sender names.
                int maxLines = Math.min(8, accumulatorTheads.size());

                for(int bigFormattedText1 = 0; bigFormattedText1 < maxLines; ++bigFormattedText1) {
                    senderTexts.addLine(accumulatorTheads.get(bigFormattedText1).buildExpandedText(context));
                }

                note = senderTexts.build();
                filterTheads.clear();
                accumulatorTheads.clear();
            }
        }

        // The fixed id means each call replaces the previous summary.
        notificationManager.notify(SUMSG_NOTIFICATION_ID, note);
    }

    /**
     * Orders messages so that the TreeSet's first element is the newest.
     */
    private static final class NewestFirstComparator implements Comparator<MessageInfo> {
        private NewestFirstComparator() {
        }

        @Override
        public int compare(MessageInfo a, MessageInfo b) {
            // Long.signum reduces the date difference to -1, 0 or 1; e.g. a at 100 and b at 200
            // give 1, so a sorts after b, and equal dates give 0.
            return Long.signum(b.getDate() - a.getDate());
        }
    }

    /*
     *Toast shown when a sent message has been delivered
     */
    private static final class DeliveryToast {
        public CharSequence text;
        public long duration;

        public DeliveryToast(CharSequence text, long duration) {
            this.text = text;
            this.duration = duration;
        }

        /**
         * Hands off to postDeliveryToast, which applies the shouldToast and preference checks.
         */
        public void show(Context context, boolean shouldToast) {
            MessagingNotification.postDeliveryToast(context, shouldToast, this.text, this.duration);
        }
    }

    /**
     * isNew true plays the stored vibration and sound on the failure channel unless auto mode is
     * on; false posts the notice quietly.
     */
    public static void notifyFailedMessages(Context context, boolean isNew) {
        postFailedNotification(context, false, 0L, isNew);

    }

    /**
     * If a download had a permanent failure, create a message notification
     * to let the user know
     */
    private static void postFailedNotification(Context context, boolean isDlFailure, long threadIdIfFailedDownload, boolean isNew) {
        if(!MessagingPreferenceActivity.isNotificationsBackupEnabled(context)) {
            return;
        }
        // The starting values matter: if no row is found, timestamp[1] stays 1, which still counts
        // as a message failure when isDlFailure is set.
        long[] timestamp = new long[]{0L, 1L};
        int failedCount = queryUndelivered(context, timestamp);
        // A download failure is shown even when there are no undelivered rows.
        if(failedCount == 0 && !isDlFailure) {
            // Nothing to display.
            return;
        }
        // We display a message-oriented notification when we're notifying
        // about an undelivered
        // message. In other cases, we're talking about undownloaded messages,
        // so
        // it makes more sense to show a generic failure message than something
        // that's oriented
        // around messages.
        boolean messageFailed = (timestamp[1] != 0) || isDlFailure;
        String title;
        String description;
        // More than one undelivered message gives a plural title and a count, e.g. 3; otherwise
        // the title says download failed or send failed.
        if(failedCount > 1) {
            description = context.getString(R.string.notification_failed_multiple,
                    Integer.toString(failedCount));
            title = context.getString(R.string.notification_failed_multiple_title);
        } else {
            title = isDlFailure?context.getString(R.string.message_download_failed_title):context.getString(R.string.message_send_failed_title);
            description = context.getString(R.string.message_failed_body);
        }
        Intent failedIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);


        // messageFailed is true for a download failure, or when every undelivered row shares one
        // nonzero thread; then a tap opens that conversation with a flag. Undelivered rows spread
        // over several threads open MainActivity instead.
        if (messageFailed) {
            failedIntent= new Intent(context, ComposeMessageActivity.class);
            if (isDlFailure) {
                failedIntent.putExtra("failed_download_flag",true);
            } else {
                // For send failures the thread id comes from the query and overrides the value
                // passed in.
                threadIdIfFailedDownload = timestamp[0];
                failedIntent.putExtra("undelivered_flag", true);
            }
            failedIntent.putExtra("thread_id", threadIdIfFailedDownload);
            stackBuilder.addParentStack(ComposeMessageActivity.class);
        } else {
            failedIntent = new Intent(context, MainActivity.class);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.stat_notify_sms_failed);
        notificationBuilder.setTicker(title);
        stackBuilder.addNextIntent(failedIntent);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(description);
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Notification notification = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // Older failures, or auto mode, get the plain channel with no vibration or sound set.
        if (!isNew || MessagingPreferenceActivity.isAutoMode(context)) {
            if (Build.VERSION.SDK_INT >= 26) {
                String id = "download fail channel";
                String name = context.getResources().getString(R.string.app_name);
                NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationBuilder.setChannelId(id);
            }
            notification = notificationBuilder.build();
        }else {
            SharedPreferences sp = AppPrefs.getInstance().getPrefs();

            // Only the explicit vibrate switch is read here; vibrateWhen is not consulted.
            boolean canVibrate = sp.getBoolean("pref_key_vibrate", false);
            String ringtoneStr = sp.getString("pref_key_msg_ringtone",
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

            boolean isNoRingtoneOnNotification = CommonTools.isMsgMute(context);
            if (isNoRingtoneOnNotification || TextUtils.isEmpty(ringtoneStr)) {
                isNoRingtoneOnNotification = true;
            }

            Uri ringtone = null;
            if (!isNoRingtoneOnNotification) {
                ringtone = Uri.parse(ringtoneStr);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                String id = "download fail channel";
                String name = context.getResources().getString(R.string.app_name);
                NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                if (canVibrate) {
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[] { 100, 100,
                            200 });
                }
                if (ringtone != null) {
                    notificationChannel.setSound(ringtone, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }else {
                    notificationChannel.setSound(null,null);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                notificationBuilder.setChannelId(id);
                notification = notificationBuilder.build();
            }else {
                // Before API 26 vibration and sound are set on the built Notification directly; a
                // null sound means silence.
                notification = notificationBuilder.build();
                if(canVibrate) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }

                notification.sound = ringtone;
            }
        }

        // Download and send failures use separate ids, so both notices can be shown at once.
        if(isDlFailure) {
            notificationManager.notify(MMS_DOWNLOAD_FAIL_ID, notification);
        } else {
            notificationManager.notify(MMS_FAILED_NOTIFICATION_ID, notification);
        }
    }


    /**
     * Checks whether the intent was built for undelivered messages.
     */

    public static boolean isUndeliveredIntent(Intent intent) {
        // The flag is written by postFailedNotification on the intent it builds for send failures.
        return intent != null && intent.getBooleanExtra("undelivered_flag", false);
    }


    /**
     * Returns the thread id of the message at the given uri, or -2 if it is unknown.
     */
    public static long getThreadIdForUri(Context context, Uri uri) {
        // Returns -2 for a null cursor, an empty result or a missing thread_id column;
        // updateNewMessageIndicator treats -2 as a reason not to alert.
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, threadIdProjection, (String)null, (String[])null, (String)null);
        if(cursor != null) {
            try {
                if(!cursor.moveToFirst()) {
                    return -2L;
                }
                int columnIndex = cursor.getColumnIndex("thread_id");
                return columnIndex < 0?-2L:cursor.getLong(columnIndex);
            } finally {
                cursor.close();
            }

        } else {
            return -2L;
        }
    }

    /**
     * Shows the dialing notification and puts the service in the foreground.
     */
    public static void showDialingNotification(Context context, String phoneNumber, Service callService) {
        //hangs up the call being dialed
        Intent hangUpIntent = new Intent(context, CallManagerService.class);
        // Uses the same hang-up action as the ongoing-call notice.
        hangUpIntent.setAction("com.prinono.callfree.ACTION_HANG_UP");
        PendingIntent pendingHangUpIntent = PendingIntent
                .getService(context, 0, hangUpIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent notificationIntent = new Intent(context, CallingActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction("com.prinono.callfree.ACTION_DIALING");
        notificationIntent.putExtra("number", phoneNumber);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Contact contactInfo = Contact.get(phoneNumber, true);
        String contactName = null;
        if(contactInfo.existsInContacts()) {
            contactName = contactInfo.getName();
        }else {
            contactName = PhoneFormatter.formatNumber(phoneNumber);
        }
        builder.setContentTitle(contactName)
                .setContentText(context.getString(R.string.dialing))
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_logo_noti)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .addAction(R.drawable.ic_noti_hangup, context.getString(R.string.hang_up), pendingHangUpIntent);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            String id = "dialing channel";
            String name = context.getResources().getString(R.string.app_name);
            // Low importance keeps the dialing notice silent; lights are still requested on the
            // channel.
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);

            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(id);
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        final Notification notif = builder.build();
        notif.icon = R.drawable.ic_logo_noti;
        notif.flags = notif.flags | Notification.FLAG_NO_CLEAR;

        // Same id as the incoming-call notice, so the dialing notice replaces it in place.
        callService.startForeground(CALL_INCOMING_NOTIFICATION_ID, notif);
    }

    /**
     * Each call rebuilds the notice with the elapsed time as its subtext; the shown time changes
     * only when this method is called again.
     */
    public static void showOngoingCallNotification(Context context, String phoneNumber, long tickTime, Service callService) {
        Intent hangUpIntent = new Intent(context, CallManagerService.class);
        hangUpIntent.setAction("com.prinono.callfree.ACTION_HANG_UP");
        PendingIntent pendingHangUpIntent = PendingIntent
                .getService(context, 0, hangUpIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent notificationIntent = new Intent(context, CallingActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction("com.prinono.callfree.ACTION_ONGOING_CALL");
        notificationIntent.putExtra("number", phoneNumber);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Contact contactInfo = Contact.get(phoneNumber, true);
        String contactName = null;
        if(contactInfo.existsInContacts()) {
            contactName = contactInfo.getName();
        }else {
            contactName = PhoneFormatter.formatNumber(phoneNumber);
        }
        // Elapsed seconds shown as MM:SS or H:MM:SS; e.g. a start 125000 ms ago shows 02:05.
        String tickTimeString = DateUtils.formatElapsedTime((System.currentTimeMillis() - tickTime) / 1000);
        builder.setContentTitle(contactName)
                .setContentText(context.getString(R.string.ongoing_call))
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_logo_noti)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setSubText(tickTimeString)
                .addAction(R.drawable.ic_noti_hangup, context.getString(R.string.hang_up), pendingHangUpIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            String id = "ongoing channel";
            String name = context.getResources().getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(id);
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        final Notification notif = builder.build();
        notif.icon = R.drawable.ic_logo_noti;
        notif.flags = notif.flags | Notification.FLAG_NO_CLEAR;

        callService.startForeground(CALL_INCOMING_NOTIFICATION_ID, notif);
    }

    /**
     * Posts a notice that opens MainActivity with the call-log action and the call time in its
     * subtext.
     */
    public static void showMissedCallNotification(Context context, String phoneNumber, long time) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction("com.prinono.callfree.ACTION_CALL_LOG");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Contact contactInfo = Contact.get(phoneNumber, true);
        String contactName = null;
        if (contactInfo.existsInContacts()) {
            contactName = contactInfo.getName();
        } else {
            contactName = PhoneFormatter.formatNumber(phoneNumber);
        }
        // The call time, formatted by DateFormatter, is inserted into the missing_call_time
        // string.
        String time_str = DateFormatter.format(context, time);
        builder.setContentTitle(contactName)
                .setContentText(context.getString(R.string.missing_call))
                .setSmallIcon(R.drawable.noti_call_missed)
                .setContentIntent(pendingIntent)
                .setShowWhen(true)
                .setSubText(context.getString(R.string.missing_call_time, time_str));


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            String id = "miss call channel";
            String name = context.getResources().getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(id);
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        final Notification notif = builder.build();
        // FLAG_AUTO_CANCEL removes the notice once it is tapped.
        notif.flags = notif.flags | Notification.FLAG_AUTO_CANCEL;

        // The fixed id means a later missed call replaces the earlier notice.
        notificationManager.notify(CALL_MISSED_NOTIFICATION_ID, notif);
    }


    /**
     * Refreshes the new message and undelivered indicators.
     */

    public static void refreshMessageNotifications(Context context, long threadId) {
        // A refresh never shows a delivery toast.
        updateNewMessageIndicatorInBackground(context, threadId, false);
        updateUndeliveredIndicatorAsync(context);
    }

    /** Runs updateNewMessageIndicator off the caller's thread. */
    private static final class UpdateIndicatorRunnable implements Runnable {
        private final Context context;
        private final long threadId;
        private final boolean shouldToast;

        UpdateIndicatorRunnable(Context context, long threadId, boolean shouldToast) {
            this.context = context;
            this.threadId = threadId;
            this.shouldToast = shouldToast;
        }

        @Override
        public void run() {
            // Runs the whole update, including the database reads, on the thread started by
            // updateNewMessageIndicatorInBackground.
            updateNewMessageIndicator(context, threadId, shouldToast);
        }
    }

    /** Shows the failed-send notice for the undelivered messages left, or cancels it when none are. */
    private static final class UndeliveredMessagesTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        UndeliveredMessagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Passes a null array because only the count is needed here.
            if (queryUndelivered(context, null) > 0) {
                // isNew false gives the quiet failure notice.
                notifyFailedMessages(context, false);
            } else {
                cancelNotification(context, MMS_FAILED_NOTIFICATION_ID);
            }
            return null;
        }
    }

    /**
     * Shows a delivery toast on the class handler's thread.
     */
    private static final class DeliveryToastRunnable implements Runnable {
        private final Context context;
        private final CharSequence text;
        private final long duration;

        DeliveryToastRunnable(Context context, CharSequence text, long duration) {
            this.context = context;
            this.text = text;
            this.duration = duration;
        }

        @Override
        public void run() {
            // Durations of 3000 ms or more give the long toast; shorter ones give the short toast.
            Toast.makeText(context, text, duration >= 3000L ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted with a five-second delay by playNewMessageRingtone.
     */
    private static final class StopRingtoneRunnable implements Runnable {
        private final NotificationPlayer player;

        StopRingtoneRunnable(NotificationPlayer player) {
            this.player = player;
        }

        @Override
        public void run() {
            // Ends the playback that playNewMessageRingtone started.
            player.stop();
        }
    }

    /** The stored quick responses are a JSON list of strings. */
    private static final class QuickResponseTypeToken extends TypeToken<List<String>> {
    }
}

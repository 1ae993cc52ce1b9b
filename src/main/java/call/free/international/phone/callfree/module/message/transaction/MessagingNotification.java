package call.free.international.phone.callfree.module.message.transaction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.data.SqliteWrapper;
import app.messaging.Contact;
import app.util.image.PhoneNumberHelper;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.calling.CallingActivity;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.activity.MessagingPreferenceActivity;
import call.free.international.phone.callfree.module.twilio.CallManagerService;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.notification.NotificationReceiver;
import telephony.OutboxManager;
import util.DateFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Status bar notifications: new incoming messages (one message, one thread, or an inbox of
 * threads), failed sends, and the incoming, dialing, ongoing and missed call notices of
 * CallManagerService. Channels are created once by initChannels.
 */
public class MessagingNotification {
    private static final int SUMSG_NOTIFICATION_ID = 123;
    private static final int MMS_FAILED_NOTIFICATION_ID = 789;
    private static final int CALL_INCOMING_NOTIFICATION_ID = 1602;
    private static final int CALL_MISSED_NOTIFICATION_ID = 1604;
    private static final String TAG = "Mms";

    private static final String MESSAGE_CHANNEL = "message channel";
    private static final String FAILED_CHANNEL = "download fail channel";
    private static final String INCOMING_CHANNEL = "incoming channel";
    private static final String DIALING_CHANNEL = "dialing channel";
    private static final String ONGOING_CHANNEL = "ongoing channel";
    private static final String MISSED_CHANNEL = "miss call channel";

    private static final String[] smsProjection = new String[]{
            "thread_id",
            "date",
            "address",
            "subject",
            "body"
    };

    private static final String[] threadIdProjection = new String[]{
            "thread_id"
    };

    private static final String[] undeliveredProjection = new String[]{
            "thread_id"
    };

    private static final Uri undeliveredUri = Uri.parse("content://com.prinono.callfree.conv/undelivered");

    /** Guards activeThreadId, written by setActiveThreadId and read in notifyNewMessage. */
    private static final Object lock = new Object();
    private static long activeThreadId;

    /** Runs the delayed stop of the new-message ringtone. */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Comparator<MessageInfo> newestFirstComparator = new Comparator<MessageInfo>() {
        @Override
        public int compare(MessageInfo a, MessageInfo b) {
            return Long.signum(b.date - a.date);
        }
    };

    /** Holds one line of the inbox message */
    private static final class MessageInfo {
        final Intent intent;
        final String subject;
        final String body;
        final CharSequence ticker;
        final long date;
        final String summary;
        final Contact contact;
        final long threadId;

        MessageInfo(Intent intent, String body, String subject, CharSequence ticker, long date, String summary,
                    Contact contact, long threadId) {
            this.intent = intent;
            this.body = body;
            this.subject = subject;
            this.ticker = ticker;
            this.date = date;
            this.summary = summary;
            this.contact = contact;
            this.threadId = threadId;
        }

        /** Builds a line of the sender's name followed by the message body. */
        CharSequence buildExpandedText(Context context) {
            TextAppearanceSpan nameSpan = new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
            TextAppearanceSpan bodySpan = new TextAppearanceSpan(context, R.style.NotificationSubjectText);
            String itemText = (!TextUtils.isEmpty(this.body)) ? body.replaceAll("\\n\\s+", "\n") : "";
            SpannableStringBuilder infoText = new SpannableStringBuilder();
            String name = this.contact.getName();
            if (!TextUtils.isEmpty(name)) {
                infoText.append(name);
                infoText.setSpan(nameSpan, 0, name.length(), 0);
            }
            if (itemText.length() > 0) {
                if (infoText.length() > 0) {
                    infoText.append(context.getString(R.string.notification_separator));
                }
                int before = infoText.length();
                infoText.append(itemText);
                infoText.setSpan(bodySpan, before, before + itemText.length(), 0);
            }
            return infoText;
        }

        CharSequence buildInboxLine(Context context) {
            TextAppearanceSpan subjectSpan = new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
            SpannableStringBuilder infoText = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(this.subject)) {
                infoText.append(this.subject);
                infoText.setSpan(subjectSpan, 0, this.subject.length(), 0);
            }
            if (this.body != null) {
                if (infoText.length() > 0) {
                    infoText.append('\n');
                }
                infoText.append(this.body);
            }
            return infoText;
        }
    }

    /** Creates the notification channels of messages, failed sends and calls. */
    public static void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = getNotificationManager(context);
        String name = context.getString(R.string.app_name);
        NotificationChannel message = NotificationChannels.createChannel(MESSAGE_CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT);
        message.enableLights(true);
        message.setLightColor(Color.GREEN);
        message.setShowBadge(true);
        if (AppPrefs.getInstance().getBoolean("pref_key_vibrate", false)) {
            message.enableVibration(true);
            message.setVibrationPattern(new long[]{100, 100, 200});
        }
        message.setSound(getMessageRingtone(context), Notification.AUDIO_ATTRIBUTES_DEFAULT);
        manager.createNotificationChannel(message);
        manager.createNotificationChannel(NotificationChannels.createChannel(FAILED_CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel incoming = NotificationChannels.createChannel(INCOMING_CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT);
        incoming.enableLights(true);
        incoming.setLightColor(Color.GREEN);
        manager.createNotificationChannel(incoming);
        manager.createNotificationChannel(NotificationChannels.createChannel(DIALING_CHANNEL, name, NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(NotificationChannels.createChannel(ONGOING_CHANNEL, name, NotificationManager.IMPORTANCE_LOW));
        NotificationChannel missed = NotificationChannels.createChannel(MISSED_CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT);
        missed.enableLights(true);
        missed.setShowBadge(true);
        missed.setLightColor(Color.GREEN);
        manager.createNotificationChannel(missed);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The chosen message sound, or null when muted or set to silent. */
    private static Uri getMessageRingtone(Context context) {
        String ringtoneStr = AppPrefs.getInstance().getString("pref_key_msg_ringtone",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        if (CommonTools.isMsgMute(context) || TextUtils.isEmpty(ringtoneStr)) {
            return null;
        }
        return Uri.parse(ringtoneStr);
    }

    private static int immutable(int flags) {
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }

    /** Updates the new message notification on a background thread. */
    public static void updateNotifications(final Context context, final long threadId, final boolean shouldToast) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyNewMessage(context, threadId, shouldToast);
            }
        }, "MessagingNotification.updateNotifications").start();
    }

    /** Refreshes the failed-send notification on a background thread. */
    public static void refreshNotifications(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                refreshFailedNotification(context, false);
            }
        }, "MessagingNotification.refreshNotifications").start();
    }

    public static void setActiveThreadId(long threadId) {
        synchronized (lock) {
            activeThreadId = threadId;
        }
    }

    /**
     * Builds the notification from the unseen incoming messages, or cancels it when there are
     * none. A thread id of -2 refreshes without alerting; a message for the thread on screen only
     * plays the sound.
     */
    public static void notifyNewMessage(final Context context, final long newMsgThreadId, final boolean shouldToast) {
        if (MessagingPreferenceActivity.getAutoModeEnabled(context)) {
            return;
        }
        SortedSet<MessageInfo> accumulator = new TreeSet<>(newestFirstComparator);
        Set<Long> threads = new HashSet<>(4);
        collectUnseenSms(context, threads, accumulator);
        if (accumulator.isEmpty()) {
            cancelNotification(context, SUMSG_NOTIFICATION_ID);
            return;
        }
        boolean alert;
        synchronized (lock) {
            if (newMsgThreadId > 0L && newMsgThreadId == activeThreadId && threads.contains(newMsgThreadId)) {
                playNewMessageRingtone(context);
                return;
            }
            alert = newMsgThreadId != -2L;
        }
        postMessageNotification(context, alert, threads.size(), accumulator);
    }

    private static void playNewMessageRingtone(final Context context) {
        Uri ringtoneUri = getMessageRingtone(context);
        if (ringtoneUri != null) {
            final NotificationPlayer player = new NotificationPlayer(TAG);
            player.play(context, ringtoneUri, false, 5, 0.25F);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    player.stop();
                }
            }, 5000L);
        }
    }

    private static void collectUnseenSms(Context context, Set<Long> threads, SortedSet<MessageInfo> accumulator) {
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), OutboxManager.CONTENT_URI,
                smsProjection, "(type = 1 AND seen = 0)", null, "date desc");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String address = cursor.getString(2);
                long threadId = cursor.getLong(0);
                Contact contact = Contact.get(address, false);
                accumulator.add(createNotificationInfo(context, address, cursor.getString(4), cursor.getString(3),
                        threadId, cursor.getLong(1), contact));
                threads.add(threadId);
            }
        } finally {
            cursor.close();
        }
    }

    private static MessageInfo createNotificationInfo(Context context, String address, String body, String subject,
                                                      long threadId, long timeMillis, Contact contact) {
        Intent intent = ComposeMessageActivity.createIntent(context, threadId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String title = buildNotificationText(context, address, null, null).toString();
        // Drops the ": " that buildNotificationText appends after the sender.
        title = title.substring(0, title.length() - 2);
        CharSequence ticker = buildNotificationText(context, address, subject, body);
        return new MessageInfo(intent, body, subject, ticker, timeMillis, title, contact, threadId);
    }

    private static CharSequence buildNotificationText(Context context, String from, String subject, String message) {
        String address = Contact.get(from, true).getName();
        StringBuilder buf = new StringBuilder(address == null ? "" : address.replace('\n', ' ').replace('\r', ' '));
        buf.append(':').append(' ');
        int offset = buf.length();
        if (!TextUtils.isEmpty(subject)) {
            buf.append(subject.replace('\n', ' ').replace('\r', ' ')).append(' ');
        }
        if (!TextUtils.isEmpty(message)) {
            buf.append(message.replace('\n', ' ').replace('\r', ' '));
        }
        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, offset, 33);
        return spanText;
    }

    public static void cancelNotification(Context context, int notificationId) {
        getNotificationManager(context).cancel(notificationId);
    }

    private static void postMessageNotification(Context context, boolean alert, int uniqueThreads,
                                                SortedSet<MessageInfo> accumulator) {
        if (!MessagingPreferenceActivity.isNotificationsBackupEnabled(context)) {
            return;
        }
        int count = accumulator.size();
        MessageInfo mostRecent = accumulator.first();
        Bitmap iconBitmap = null;

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, MESSAGE_CHANNEL)
                .setWhen(mostRecent.date);
        if (alert) {
            noti.setTicker(mostRecent.ticker);
        } else {
            noti.setOnlyAlertOnce(true);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Resources res = context.getResources();
        String title;
        // Several threads open the conversation list; a single thread opens that conversation.
        if (uniqueThreads > 1) {
            Intent clickIntent = new Intent(context, MainActivity.class);
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(clickIntent);
            title = context.getString(R.string.message_count_notification, count);
        } else {
            title = mostRecent.summary;
            Drawable avatar = mostRecent.contact.getAvatar(context, null);
            if (avatar instanceof BitmapDrawable) {
                Bitmap original = ((BitmapDrawable) avatar).getBitmap();
                iconBitmap = original;
                if (original != null) {
                    int iconWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    int iconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    if (original.getHeight() < iconHeight) {
                        iconBitmap = Bitmap.createScaledBitmap(original, iconWidth, iconHeight, true);
                    }
                    noti.setLargeIcon(iconBitmap);
                }
            }
            stackBuilder.addNextIntent(new Intent(context, MainActivity.class));
            stackBuilder.addNextIntent(mostRecent.intent);
        }

        noti.setSmallIcon(R.drawable.stat_notify_sms);
        noti.setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(stackBuilder.getPendingIntent(0, immutable(PendingIntent.FLAG_UPDATE_CURRENT)))
                .setCategory(Notification.CATEGORY_MESSAGE);

        for (MessageInfo info : accumulator) {
            Uri handle = info.contact.getLookupKey();
            if (handle != null) {
                noti.addPerson(handle.toString());
            }
        }

        // Before API 26 the builder carries the sound, vibration and lights; from 26 the channel.
        if (!MessagingPreferenceActivity.getAutoModeEnabled(context) && alert) {
            int defaults = Notification.DEFAULT_LIGHTS;
            SharedPreferences sp = AppPrefs.getInstance().getPrefs();
            if (sp.getBoolean("pref_key_vibrate", false)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            noti.setDefaults(defaults);
            noti.setSound(getMessageRingtone(context));
        }

        // Swiping the notification away marks all messages as seen.
        Intent deletedIntent = new Intent(context, NotificationReceiver.class);
        deletedIntent.setAction(NotificationReceiver.NOTIFICATION_DELETED_ACTION);
        noti.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deletedIntent, immutable(0)));

        Notification note;
        if (count == 1) {
            noti.setContentText(mostRecent.buildInboxLine(context));
            note = new NotificationCompat.BigTextStyle(noti).bigText(mostRecent.buildInboxLine(context)).build();
        } else if (uniqueThreads == 1) {
            // One thread: big text with the messages in arrival order.
            SpannableStringBuilder buf = new SpannableStringBuilder();
            MessageInfo[] messages = accumulator.toArray(new MessageInfo[count]);
            for (int i = messages.length - 1; i >= 0; --i) {
                buf.append(messages[i].buildInboxLine(context));
                if (i != 0) {
                    buf.append('\n');
                }
            }
            noti.setContentText(context.getString(R.string.message_count_notification, count));
            note = new NotificationCompat.BigTextStyle(noti).bigText(buf)
                    .setSummaryText(iconBitmap == null ? null : " ").build();
        } else {
            // Several threads: inbox style with the newest message of up to 8 threads.
            HashSet<Long> seenThreads = new HashSet<>(count);
            ArrayList<MessageInfo> perThread = new ArrayList<>();
            for (MessageInfo info : accumulator) {
                if (seenThreads.add(info.threadId)) {
                    perThread.add(info);
                }
            }
            noti.setContentText(buildSenderNames(context, perThread));
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(noti);
            inbox.setSummaryText(" ");
            int maxLines = Math.min(8, perThread.size());
            for (int i = 0; i < maxLines; ++i) {
                inbox.addLine(perThread.get(i).buildExpandedText(context));
            }
            note = inbox.build();
        }
        getNotificationManager(context).notify(SUMSG_NOTIFICATION_ID, note);
    }

    private static CharSequence buildSenderNames(Context context, ArrayList<MessageInfo> messages) {
        TextAppearanceSpan span = new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
        String separator = context.getString(R.string.enumeration_comma);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < messages.size(); ++i) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(messages.get(i).contact.getName());
        }
        builder.setSpan(span, 0, builder.length(), 0);
        return builder;
    }

    /**
     * Counts the unread undelivered messages. threadId[0] gets the first thread; threadId[1] gets
     * it too when all failed messages belong to that thread, otherwise 0.
     */
    private static int queryUndelivered(Context context, long[] threadId) {
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), undeliveredUri,
                undeliveredProjection, "read=0", null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            int count = cursor.getCount();
            if (threadId != null && cursor.moveToFirst()) {
                threadId[0] = cursor.getLong(0);
                if (threadId.length >= 2) {
                    long first = threadId[0];
                    boolean foundSecond = false;
                    while (cursor.moveToNext()) {
                        if (cursor.getLong(0) != first) {
                            foundSecond = true;
                            break;
                        }
                    }
                    threadId[1] = foundSecond ? 0L : first;
                }
            }
            return count;
        } finally {
            cursor.close();
        }
    }

    /**
     * Shows, updates or (with no failed message left) cancels the failed-send notification. Only a
     * new failure alerts with sound and vibration.
     */
    public static void refreshFailedNotification(Context context, boolean isNew) {
        if (!MessagingPreferenceActivity.isNotificationsBackupEnabled(context)) {
            return;
        }
        long[] threadIds = new long[]{0L, 1L};
        int failedCount = queryUndelivered(context, threadIds);
        if (failedCount == 0) {
            cancelNotification(context, MMS_FAILED_NOTIFICATION_ID);
            return;
        }
        // A notification about one thread opens it; failures in several threads open the list.
        boolean oneThread = threadIds[1] != 0;
        String title;
        String description;
        if (failedCount > 1) {
            description = context.getString(R.string.notification_failed_multiple, Integer.toString(failedCount));
            title = context.getString(R.string.notification_failed_multiple_title);
        } else {
            title = context.getString(R.string.message_send_failed_title);
            description = context.getString(R.string.message_failed_body);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(new Intent(context, MainActivity.class));
        if (oneThread) {
            Intent failedIntent = ComposeMessageActivity.createIntent(context, threadIds[0]);
            failedIntent.putExtra("undelivered_flag", true);
            stackBuilder.addNextIntent(failedIntent);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FAILED_CHANNEL)
                .setSmallIcon(R.drawable.stat_notify_sms_failed)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(stackBuilder.getPendingIntent(0, immutable(PendingIntent.FLAG_UPDATE_CURRENT)));
        if (!isNew || MessagingPreferenceActivity.getAutoModeEnabled(context)) {
            builder.setOnlyAlertOnce(true);
        } else {
            if (AppPrefs.getInstance().getBoolean("pref_key_vibrate", false)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            builder.setSound(getMessageRingtone(context));
        }
        getNotificationManager(context).notify(MMS_FAILED_NOTIFICATION_ID, builder.build());
    }

    public static boolean isUndeliveredIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("undelivered_flag", false);
    }

    /** The thread id of the message at uri, or -2 when it is unknown. */
    public static long getThreadIdForUri(Context context, Uri uri) {
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, threadIdProjection, null, null, null);
        if (cursor == null) {
            return -2L;
        }
        try {
            if (!cursor.moveToFirst()) {
                return -2L;
            }
            int columnIndex = cursor.getColumnIndex("thread_id");
            return columnIndex < 0 ? -2L : cursor.getLong(columnIndex);
        } finally {
            cursor.close();
        }
    }

    private static String displayName(String phoneNumber) {
        Contact contact = Contact.get(phoneNumber, true);
        return contact.existsInContacts() ? contact.getName() : PhoneNumberHelper.formatForDisplay(phoneNumber);
    }

    private static PendingIntent callAction(Context context, String action) {
        Intent intent = new Intent(context, CallManagerService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static PendingIntent callingScreen(Context context, String action, String phoneNumber) {
        Intent intent = new Intent(context, CallingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        intent.putExtra("number", phoneNumber);
        return PendingIntent.getActivity(context, 0, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Incoming, dialing and ongoing calls share one id, so each replaces the previous one in the
     * foreground slot of the call service.
     */
    private static void startCallForeground(Service callService, NotificationCompat.Builder builder) {
        Notification notif = builder.build();
        notif.flags = notif.flags | Notification.FLAG_NO_CLEAR;
        callService.startForeground(CALL_INCOMING_NOTIFICATION_ID, notif);
    }

    /** Shows the incoming call notification and puts the service in the foreground. */
    public static void showIncomingCall(Context context, String phoneNumber, Service callService) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, INCOMING_CHANNEL)
                .setContentTitle(displayName(phoneNumber))
                .setContentText(context.getString(R.string.incoming_call))
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_logo_noti)
                .setContentIntent(callingScreen(context, "com.prinono.callfree.ANWSER_CALL", phoneNumber))
                .setShowWhen(false)
                .addAction(R.drawable.ic_noti_hangup, context.getString(R.string.hang_up),
                        callAction(context, "com.prinono.callfree.REJECT_CALL"))
                .addAction(R.drawable.ic_noti_answer, context.getString(R.string.answer),
                        callAction(context, "com.prinono.callfree.ACTION_ANSWER"));
        startCallForeground(callService, builder);
    }

    /** Shows the dialing notification and puts the service in the foreground. */
    public static void showOutgoingCall(Context context, String phoneNumber, Service callService) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DIALING_CHANNEL)
                .setContentTitle(displayName(phoneNumber))
                .setContentText(context.getString(R.string.dialing))
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_logo_noti)
                .setContentIntent(callingScreen(context, "com.prinono.callfree.ACTION_DIALING", phoneNumber))
                .setShowWhen(false)
                .addAction(R.drawable.ic_noti_hangup, context.getString(R.string.hang_up),
                        callAction(context, "com.prinono.callfree.ACTION_HANG_UP"));
        startCallForeground(callService, builder);
    }

    /**
     * Shows the ongoing call notification. The elapsed time is computed when this is called, so it
     * stays fixed until the next call.
     */
    public static void showOngoingCall(Context context, String phoneNumber, long tickTime, Service callService) {
        String elapsed = DateUtils.formatElapsedTime((System.currentTimeMillis() - tickTime) / 1000);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ONGOING_CHANNEL)
                .setContentTitle(displayName(phoneNumber))
                .setContentText(context.getString(R.string.ongoing_call))
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_logo_noti)
                .setContentIntent(callingScreen(context, "com.prinono.callfree.ACTION_ONGOING_CALL", phoneNumber))
                .setShowWhen(false)
                .setSubText(elapsed)
                .addAction(R.drawable.ic_noti_hangup, context.getString(R.string.hang_up),
                        callAction(context, "com.prinono.callfree.ACTION_HANG_UP"));
        startCallForeground(callService, builder);
    }

    public static void showMissedCall(Context context, String phoneNumber, long time) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                immutable(PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notif = new NotificationCompat.Builder(context, MISSED_CHANNEL)
                .setContentTitle(displayName(phoneNumber))
                .setContentText(context.getString(R.string.missing_call))
                .setSmallIcon(R.drawable.noti_call_missed)
                .setContentIntent(pendingIntent)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setSubText(context.getString(R.string.missing_call_time, DateFormatter.format(context, time)))
                .build();
        getNotificationManager(context).notify(CALL_MISSED_NOTIFICATION_ID, notif);
    }
}

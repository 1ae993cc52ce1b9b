/*
 * Runs the app's shared startup work when androidx App Startup calls create. It registers a
 * notification broadcast receiver and starts the push dispatcher. It then checks for a version
 * change, loads contacts, drafts and conversations, and sets up message notification channels and
 * the dismissal receiver. Next it shows a start notification when a preference asks for it.
 * Finally it configures the NetHunter client, the LitePal database and the downloader. The steps
 * run one after another inside create, which yields no value, and the empty dependency list puts
 * no other initializer ahead of it.
 */
package call.free.international.phone.callfree.module.startup;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import app.messaging.Contact;
import messaging.Conversation;

import call.free.international.phone.callfree.module.message.transaction.MessagingNotification;
import call.free.international.phone.callfree.tools.DraftManager;
import call.free.international.phone.callfree.tools.notification.NotificationReceiver;
import call.free.international.phone.callfree.tools.AppPrefs;

import com.cysabex.nethunter.NetHunter;
import com.cipher.CipherUtils;

import notification.NotificationHelper;

import push.PushDispatcher;

import java.util.Collections;
import java.util.List;

import org.litepal.LitePal;

import download.Downloader;

import version.VersionChecker;

public class CommonInitializer implements Initializer<Void> {
    @NonNull
    @Override
    public Void create(@NonNull Context context) {
        registerBroadcasts(context);
        //init twilio
        initTwilio(context);
        //版本检查
        VersionChecker.checkVersionChange(context);
        //初始化contact
        Contact.init(context);
        //初始化草稿
        DraftManager.loadDrafts(context);
        //初始化conversation
        Conversation.init(context);
        //notification channels
        MessagingNotification.initChannels(context);
        // The dismissal of the new-message notification marks the messages seen.
        MessagingNotification.registerDeletedReceiver(context);
        showStartNotificationIfNecessary(context);
        initNetHunter(context);
        LitePal.initialize(context);
        // Downloader.init takes an Application, so the cast relies on the application context
        // being the app's Application instance.
        Downloader.init((Application) context.getApplicationContext());
        return null;
    }

    private void initTwilio(@NonNull Context context) {
        PushDispatcher.init(context);
        PushDispatcher.start();
    }

    private void registerBroadcasts(@NonNull Context context) {
        // Registered on every create call. RECEIVER_EXPORTED allows broadcasts from other apps;
        // the filter lists no actions.
        // androidx.core here (1.5) has no ContextCompat.registerReceiver with flags: the platform
        // call takes the flag from API 33 on, and older versions export the receiver anyway.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(new NotificationReceiver(), new IntentFilter(), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(new NotificationReceiver(), new IntentFilter());
        }
    }

    private void showStartNotificationIfNecessary(Context context) {
        // A missing "pref_key_notification_new" entry reads as false, so the notification is shown
        // only after something has stored true under that key.
        boolean isNew = AppPrefs
                .getInstance()
                .getPrefs()
                .getBoolean("pref_key_notification_new", false);
        if (isNew) {
            NotificationHelper.showNotification(context);
        }
    }

    //初始化NetHunter
    private void initNetHunter(@NonNull Context context) {
        // All four entries go into one Bundle that is handed over in the single setInitBackpack
        // call at the end, so any new setting must be put in before that call.
        Bundle mBackpack = new Bundle();
        //日志开关
        mBackpack.putBoolean("nethunter_init_log_enable", false);
        //应用包名
        mBackpack.putString("nethunter_init_log_property_value", context.getPackageName());
        //apiKey
        mBackpack.putString("nethunter_init_api_key", CipherUtils.getCipherKeyFromJNI());
        //签名文件md5指纹
        mBackpack.putString("nethunter_init_finger_print", CipherUtils.getFingerPrint(context));
        //初始化
        NetHunter.getInstance().setInitBackpack(mBackpack);
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // An empty list means App Startup needs no other initializer to finish before this one.
        return Collections.emptyList();
    }
}

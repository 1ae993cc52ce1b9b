/*
 * Sets up the app process when it starts and holds app-wide state: a static singleton, native ad
 * policy maps, and settings that control phone verification codes. onCreate runs LitePal,
 * CoreManager and MoPub setup in every process, then returns unless it is in the main package
 * process. In the main process it sets the singleton, registers broadcast receivers, initialises
 * the SDKs and the Glide disk cache, starts a low-priority background thread and loads the policy
 * maps from Firebase Remote Config. loadRemoteConfig picks the verification provider and its daily
 * limit, which canRequestCode then enforces per phone number using counters in AppPreferences.
 */
package com.prinono.callfree;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import call.free.international.phone.call.R;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.common.twilio.TwilioManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.prinono.callfree.dao.data.RateDao;
import com.prinono.callfree.dao.providers.ContentProviderHelper;
import com.prinono.callfree.modules.ad.AdManager;
import com.prinono.callfree.modules.constant.AppConstants;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.entity.NativePolicyChannelData;
import com.prinono.callfree.modules.entity.NativePolicyChannelEntity;
import com.prinono.callfree.modules.entity.NativePolicyData;
import com.prinono.callfree.modules.entity.NativePolicyEntity;
import com.prinono.callfree.modules.invite.ReferrerReceiver;
import com.prinono.callfree.modules.login.LoginVerifyCodeActivity;
import com.prinono.callfree.modules.msg.data.Contact;
import com.prinono.callfree.modules.msg.data.Conversation;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.msg.transaction.SmsReceiverManager;
import com.prinono.callfree.modules.msg.transaction.SmsReceiverService;
import com.prinono.callfree.modules.msg.ui.EmojiPicker;
import com.prinono.callfree.modules.receiver.AlarmReceiver;
import com.prinono.callfree.modules.receiver.NotificationReceiver;
import com.prinono.callfree.modules.receiver.PackageReceiver;
import com.prinono.callfree.modules.receiver.SystemEventReceiver;
import com.prinono.callfree.modules.smsapp.DefaultSmsAppChecker;
import com.prinono.callfree.modules.version.VersionChecker;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.CoreInitializer;
import com.prinono.callfree.utils.FeatureInitializer;
import com.liulishuo.filedownloader.w;
import com.mopub.common.MopubInitialHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.common.config.remote.RemoteConfigManager;
import lib.common.utils.ProcessUtils;
import lib.core.manager.CoreConfig;
import lib.core.manager.CoreManager;

import org.litepal.LitePal;

public class CallFreeApplication extends MultiDexApplication {
    /**
     * Assigned only in onCreate after the process check, so it stays null in any other process.
     */
    private static CallFreeApplication instance;

    /**
     * Keyed by entity id and rebuilt by loadNativePolicy and loadNativeChannelPolicy; because they
     * are static, every caller in the process sees the same map.
     */
    public static Map<String, NativePolicyEntity> nativePolicies = new HashMap<>();
    public static Map<String, NativePolicyChannelEntity> nativeChannelPolicies = new HashMap<>();
    public static String sessionToken;
    public static long solutionDuration;
    private SearchRecentSuggestions recentSuggestions;
    private TelephonyManager telephonyManager;

    /**
     * Returns the SIM country in upper case, for example "gb" gives "GB"; when there is no
     * TelephonyManager or the ISO code is empty, it falls back to "US".
     */
    public String getSimCountryCode() {
        TelephonyManager tm = getTelephonyManager();
        String countryCode = tm != null ? tm.getSimCountryIso() : "";
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "us";
        }
        return countryCode.toUpperCase();
    }

    /**
     * Set only from outside through setReady; nothing in this class reads it except isReady.
     */
    private boolean ready;
    DiskCache glideDiskCache;
    private String solutionName = "default";
    /**
     * 0 selects the Firebase limit and 1 the Twilio limit; it stays 0 until loadRemoteConfig finds
     * a remote config.
     */
    private long verificationSolutionType = 0L; //默认0
    private long firebaseVerifyLimit = 3L; //默认firebase次数
    private long twilioVerifyLimit = 3L;//默认twilio次数

    private void sendInactiveMessage() {
        // The intent names SmsReceiverManager as its component, so only that receiver gets it,
        // whatever receivers are registered for the action.
        sendBroadcast(new Intent("com.prinono.callfree.transaction.SEND_INACTIVE_MESSAGE",
                null, this, SmsReceiverManager.class));
    }

    /**
     * Parses the channel-policy JSON with Gson and replaces nativeChannelPolicies; an empty
     * string, a parse exception or a null result leaves the earlier entries in place, and when two
     * entities share an id the later one wins.
     */
    private void loadNativeChannelPolicy() {
        FirebaseRemoteConfig firebaseRemoteConfig = (RemoteConfigManager.getInstance().getRemoteConfig());
        String jsonMessage = firebaseRemoteConfig.getString("json_native_channel_policy");
        if (!TextUtils.isEmpty(jsonMessage)) {
            try {
                Gson gson = new Gson();
                NativePolicyChannelData result = gson.fromJson(jsonMessage, new NativePolicyChannelTypeToken(this).getType());
                if (result != null) {
                    List<NativePolicyChannelEntity> entities = result.entities;
                    Map<String, NativePolicyChannelEntity> a1 = nativeChannelPolicies;
                    a1.clear();
                    for (NativePolicyChannelEntity entity : entities) {
                        if (entity != null) {
                            a1.put(entity.id, entity);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("CallFreeApplication", " get config exception: " + e.getMessage());
            }
        }
    }

    /**
     * Does the same as loadNativeChannelPolicy, but reads the "json_native_policy" key into
     * nativePolicies.
     */
    private void loadNativePolicy() {
        FirebaseRemoteConfig firebaseRemoteConfig = (RemoteConfigManager.getInstance().getRemoteConfig());
        String jsonMessage = firebaseRemoteConfig.getString("json_native_policy");
        if (!TextUtils.isEmpty(jsonMessage)) {
            try {
                Gson gson = new Gson();
                NativePolicyData result = gson.fromJson(jsonMessage, new NativePolicyTypeToken(this).getType());
                if (result != null) {
                    List<NativePolicyEntity> entities = result.entities;
                    Map<String, NativePolicyEntity> a1 = nativePolicies;
                    a1.clear();
                    for (NativePolicyEntity entity : entities) {
                        if (entity != null) {
                            a1.put(entity.id, entity);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("QRScannerApplication", " get config exception: " + e.getMessage());
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run before code touches classes in the secondary dex files, which
        // is why it happens here, ahead of onCreate.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private void registerReceivers() {
        // Below Android 8.0 the method returns at once and registers nothing at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Receivers are registered at runtime only on Android 8.0 and above
            return;
        }
        registerReceiver(new SmsReceiverManager(), buildIntentFilter(android.content.Intent.ACTION_BOOT_COMPLETED,
                "com.prinono.callfree.transaction.MESSAGE_SENT",
                "com.prinono.callfree.transaction.SEND_MESSAGE"));

        registerReceiver(new AlarmReceiver(), buildIntentFilter("com.prinono.messages.external.receiver.UPDATE_AD",
                "com.prinono.callfree.action.ALARM_CHECK_IN"));

        registerReceiver(new SystemEventReceiver(), buildIntentFilter(android.content.Intent.ACTION_BOOT_COMPLETED));

        /*
        To identify the source of your app installations, use the Install Referrer feature.
        Add a BroadcastReceiver to your app
        */
        registerReceiver(new ReferrerReceiver(), buildIntentFilter("com.android.vending.INSTALL_REFERRER"));

        registerReceiver(new NotificationReceiver(), buildIntentFilter());

        /**
         * listens for packages being added, removed and replaced
         */
        PackageReceiver packageReceiver = new PackageReceiver();
        // Package broadcasts carry a package: data URI, so without the "package" scheme this
        // filter would match none of them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);
    }

    public long getVerificationSolutionType() {
        return verificationSolutionType;
    }

    /**
     * Picks the daily limit that matches verificationSolutionType; any value other than 0 or 1
     * also gives the Firebase limit.
     */
    public long getVerifyLimit() {
        if (verificationSolutionType == 0L) {
            return firebaseVerifyLimit;
        } else if (verificationSolutionType == 1L) {
            return twilioVerifyLimit;
        }
        return firebaseVerifyLimit;
    }

    public SearchRecentSuggestions getRecentSuggestions() {
        if (recentSuggestions == null) {
            // Mode 3 is DATABASE_MODE_QUERIES combined with DATABASE_MODE_2LINES, so each stored
            // suggestion keeps a second line of text.
            recentSuggestions = new SearchRecentSuggestions(this,
                    "com.prinono.callfree.sms_suggestions", 3);
        }

        return recentSuggestions;
    }

    public TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        return telephonyManager;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadRemoteConfig() {
        // If there is no remote config, the defaults stay: type 0 and a limit of 3 for each
        // provider.
        FirebaseRemoteConfig firebaseRemoteConfig = (RemoteConfigManager.getInstance().getRemoteConfig());
        if (firebaseRemoteConfig == null) return;
        String switcher = "long_verification_solution_type";
        verificationSolutionType = firebaseRemoteConfig.getLong(switcher);
        firebaseVerifyLimit = firebaseRemoteConfig.getLong("long_firebase_verify_limit");
        twilioVerifyLimit = firebaseRemoteConfig.getLong("long_twilio_verify_limit");
    }

    public void loadPolicies() {
        // Goes through getInstance, so it works only after onCreate has set instance; outside the
        // main process getInstance is null and this call throws.
        CallFreeApplication.getInstance().loadNativeChannelPolicy();
        CallFreeApplication.getInstance().loadNativePolicy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        try {
            // EmojiPicker.getInstance throws IllegalStateException before init, so the catch sets
            // up the picker, and the second getInstance call then succeeds.
            EmojiPicker.getInstance();
        } catch (IllegalStateException e) {
            EmojiPicker.init(getApplicationContext());
        }

        EmojiPicker emojiPicker = EmojiPicker.getInstance();
        if (emojiPicker != null) {
            emojiPicker.onConfigurationChanged(config);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Everything up to the process check runs in every process of the app.
        LitePal.initialize(this);
        CoreConfig.setEnabled(true);
        CoreManager.getInstance().init(this);

        MopubInitialHelper.initMopubSdk("YOUR_MOPUB_AD_UNIT_ID", new MopubInitListener(this));
        String currentProcess = ProcessUtils.getProcessName(this, android.os.Process.myPid());
        // An empty process name is treated like the main process, so setup carries on.
        if(!TextUtils.isEmpty(currentProcess)) {
            if (!currentProcess.equals(getPackageName())) {
                return;
            }
        }
        instance = this;
        // Comes after instance is set, so any code below that calls getInstance gets this object.
        AppConstants.init();
        CoreInitializer.init(this);
        registerReceivers();
        VersionChecker.check(getApplicationContext());

        /*
         * disable flurry logging
         */
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getString(R.string.flurry_id));

        EmojiPicker.init(this);
        PreferenceManager.setDefaultValues(this, R.xml.msg_preferences, false);

        DefaultSmsAppChecker.check(this);

        Contact.init(this);

        FeatureInitializer.init(this);

        Conversation.init(getApplicationContext());

        MessagingNotification.registerDeletedReceiver(this);

        w.a(this);

        // mkdirs makes the image cache directory before Glide uses it. Example: with 200 MB free
        // the cache gets 50 MB; with 1 GB free it is capped at 100 MB, and because of that cap the
        // int cast cannot overflow.
        File cachePath = new File(UIConstant.IMAGE_CACHE_DIR);
        cachePath.mkdirs();
        // disk cache of at most 100 MB or a quarter of the available storage
        glideDiskCache = DiskLruCacheWrapper.get(cachePath, (int) Math.min(104857600L
                , ContentProviderHelper.getAvailableStorage(getApplicationContext()) / 4L));

        new com.bumptech.glide.d_2().a(new AppDiskCacheFactory(this));

        /*
         * Make sure SmsReceiverService is started.
         */
        SmsReceiverService.start(this);

        sendInactiveMessage();

        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        TwilioManager.setApplicationContext(this);
        TwilioManager.getInstance();

        // Minimum priority keeps this extra setup thread from competing with the UI thread while
        // the app starts.
        Thread thread = new BackgroundInitThread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        RateDao.init();

        AppEventsLogger.activateApp(getApplicationContext());

        FirebaseApp.initializeApp(this);
        com.orhanobut.logger.c_2.a("CallFree");

        // Runs after FirebaseApp.initializeApp and after instance is set, both of which
        // loadPolicies relies on.
        loadPolicies();
        AdManager.init();
    }   
  
    /**
     * @see android.app.Application#onLowMemory()
     */
    @Override 
    public void onLowMemory() {
        super.onLowMemory();
        CoreManager.getInstance().onLowMemory();
    }

    /**
     * Returns null until onCreate reaches the main-process branch.
     */
    public synchronized static CallFreeApplication getInstance() {
        return instance;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * With no actions the filter is empty and matches no broadcast action.
     */
    private IntentFilter buildIntentFilter(String... actions) {
        IntentFilter intent = new IntentFilter();
        for (String action : actions) {
            intent.addAction(action);
        }
        return intent;
    }

    public void setSolutionName(String s) {
        solutionName = s;
    }

    /**
     * Checks whether another verification code may be requested today for this country code and
     * number. Counts and dates are stored under the provider's prefix followed by countryCode and
     * phoneNumber, so each number has its own counters. A type other than 0 or 1 always returns
     * true.
     */
    public boolean canRequestCode(String countryCode, String phoneNumber) {
        boolean canRequest = true;
        if (verificationSolutionType == 0L) {
            //当前纪录时间不是当天则清空
            String oldTime = AppPreferences.getInstance().getString(LoginVerifyCodeActivity.FIREBASE_DATE_PREFIX + countryCode + phoneNumber, "");
            // If the stored date is not today, or no date is stored, the count is reset to 0 and
            // the request is allowed; today's date is not written here.
            if (!oldTime.equals(AppUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd"))) {
                AppPreferences.getInstance().putInt(LoginVerifyCodeActivity.FIREBASE_COUNT_PREFIX + countryCode + phoneNumber, 0);
                return true;
            } else {//如果是当天，判断次数
                long count = AppPreferences.getInstance().getInt(LoginVerifyCodeActivity.FIREBASE_COUNT_PREFIX + countryCode + phoneNumber);
                // Allows a request while count is at most limit minus 1. Example: with a limit of
                // 3, a count of 2 is allowed, but 3 gives 3 > 2 and is refused; with a limit of 0,
                // even a count of 0 is refused.
                if (count > (firebaseVerifyLimit - 1)) {
                    return false;
                }
            }
        } else if (verificationSolutionType == 1L) {
            //当前纪录时间不是当天则清空
            String oldTime = AppPreferences.getInstance().getString(LoginVerifyCodeActivity.TWILIO_DATE_PREFIX + countryCode + phoneNumber, "");
            if (!oldTime.equals(AppUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd"))) {
                AppPreferences.getInstance().putInt(LoginVerifyCodeActivity.TWILIO_COUNT_PREFIX + countryCode + phoneNumber, 0);
                return true;
            } else {//如果是当天，判断次数
                long count = AppPreferences.getInstance().getInt(LoginVerifyCodeActivity.TWILIO_COUNT_PREFIX + countryCode + phoneNumber);
                if (count > (twilioVerifyLimit - 1)) {
                    return false;
                }
            }
        }

        return canRequest;
    }
}

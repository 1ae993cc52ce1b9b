/*
 * Static helpers for the app. Money is turned into cent strings with BigDecimal arithmetic, and
 * recording file paths are built under an external storage root. Other helpers track launches and
 * upgrades in preferences, query the device, network and installed packages, schedule broadcast
 * alarms and decode remote broadcast JSON. Launch tracking shares the current_version_code
 * preference: isVersionUpgraded reports nothing until isFirstLaunch has stored a code, and
 * callerIdEnabledState caches a remote flag for the life of the process. The class is abstract and
 * all members are static, so it is called without instances. The trailing block of alternate names
 * only forwards to the methods above it.
 */
package call.free.international.phone.callfree.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;
import androidx.core.os.ConfigurationCompat;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.activity.MessagingPreferenceActivity;
import call.free.international.phone.callfree.module.message.transaction.NotificationChannels;
import call.free.international.phone.callfree.module.message.transaction.NotificationInitializer;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.dao.bean.RemoteBCData;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.gson.reflect.TypeToken;

import avatar.AvatarDrawable;
import pinyin.Pinyin;
import config.AppPrefsProvider;
import toast.ToastUtils;
import version.VersionChecker;

import java.io.File;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * @Desc 公共方法类
 */

public abstract class CommonTools {

    /**
     * @Description: 3分钟 ms
     */
    private static final long MAX_DELTA_TIME = TimeUnit.MINUTES.toMillis(1) * 3;

    /**
     * Resolved once when the class loads; it is the external storage root that getRootPath uses
     * for older devices and older installs.
     */
    public static final File ROOT_PATH_SDCARD = Environment.getExternalStorageDirectory();
    public static final File ROOT_PATH_DOWNLOADS = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * On Android 11 (API R) and later this points at the public Downloads folder, otherwise at the
     * storage root; the SDK check runs only at class initialization.
     */
    public static final File ROOT_PATH_APP_SPECIFIC = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
            ROOT_PATH_DOWNLOADS : ROOT_PATH_SDCARD;

    /**
     * 计算两数相除的结果（结果四舍五入）
     */
    public static Double divide(Double v1, Double v2) {
        // Building from toString() keeps the decimal that Double prints, e.g. 0.1 stays exactly
        // 0.1 instead of its long binary expansion; a null argument throws NullPointerException
        // here.
        BigDecimal b1 = new BigDecimal(v1.toString());
        BigDecimal b2 = new BigDecimal(v2.toString());
        // Keeps ten fractional digits with half-up rounding, so 1/3 gives 0.3333333333; a zero
        // divisor makes BigDecimal.divide throw ArithmeticException.
        return b1.divide(b2, 10, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Converts a dollar amount to cents and trims long fractions through formatDecimal. It returns
     * null for a null context or a NaN price, and a null price throws on isNaN. Example with
     * small=true: 0.0125 becomes 1.25 cents and prints "1.25¢".
     */
    public static String formatCentsPrecise(Context activity, Double price,
                           boolean small) {
        if (activity == null)
            return null;

        if (!(price.isNaN())) {
            Double money = multiply(price, 100d);
            if (small) {
                return formatDecimal(money) + "¢";
            } else {
                // The Double is unboxed for this test, so only exactly one cent takes the singular
                // resource; that branch prints the raw "1.0" without formatDecimal.
                if (money == 1) {
                    return money + activity.getResources().getString(R.string.space_cent);
                } else {
                    return formatDecimal(money)
                            + activity.getResources().getString(R.string.space_cents);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Null or empty text is treated as "0", and text that does not parse also leaves 0.0, so "abc"
     * formats as zero cents rather than failing.
     */
    public static String formatCentsFromString(Context activity, String money,
                           boolean small) {
        if (activity == null)
            return null;

        if (TextUtils.isEmpty(money)) {
            money = "0";
        }

        Double dMoney = 0.0;
        try {
            dMoney = Double.parseDouble(money);
        } catch (Exception e1) {
        }

        return formatCents(activity, dMoney, small);
    }

    /**
     * Converts dollars to cents and rounds to two places half-up; String.valueOf always shows at
     * least one decimal. Example: 0.015 becomes 1.5 cents, so small=true yields "1.5¢" and
     * small=false yields "1.5" plus the space_cents text.
     */
    public static String formatCents(Context activity, Double price,
                           boolean small) {
        if (activity == null)
            return null;

        if (!(price.isNaN())) {
            Double money = multiply(price, 100d);
            BigDecimal b = new BigDecimal(money);
            money = b.setScale(2, RoundingMode.HALF_UP).doubleValue();
            if (small) {
                return String.valueOf(money) + "¢";
            } else {
                // Only a rounded value of exactly 1.0 (an input of 0.01) selects the singular
                // space_cent resource.
                if (money == 1) {
                    return String.valueOf(money)
                            + activity.getResources().getString(R.string.space_cent);
                } else {
                    return String.valueOf(money)
                            + activity.getResources().getString(R.string.space_cents);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * String-based BigDecimal multiplication avoids binary drift: 0.07 * 100 with plain doubles
     * gives 7.000000000000001, while this returns 7.0.
     */
    public static Double multiply(Double v1, Double v2) {
        BigDecimal b1 = new BigDecimal(v1.toString());
        BigDecimal b2 = new BigDecimal(v2.toString());
        return b1.multiply(b2).doubleValue();
    }

    /**
     * Reformats only when the printed fraction has four or more digits, then keeps three decimals:
     * 1.23456 becomes "1.235", while 1.25 stays "1.25". String.format uses the default locale, so
     * the separator may be a comma.
     */
    private static String formatDecimal(double value) {
        String result = String.valueOf(value);
        if (!TextUtils.isEmpty(result) && result.contains(".")) {
            String[] temp = result.trim().split("\\.");
            if (temp != null && temp.length >= 2) {
                String temp2 = temp[1];
                if (!TextUtils.isEmpty(temp2) && temp2.length() >= 4) {
                    return String.format("%.3f", value);
                }
            }
        }
        return result;
    }

    /**
     * Underlines only the first occurrence of strKey. The key must occur in strContent, otherwise
     * the start is -1 and setSpan rejects the range.
     */
    public static void setUnderline(SpannableString sp, String strContent,
                         String strKey) {
        int iStart = strContent.indexOf(strKey);
        int iEnd = iStart + strKey.length();
        UnderlineSpan urlSpan = new UnderlineSpan();
        sp.setSpan(urlSpan, iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The second argument is used as the SimpleDateFormat pattern, applied in the default locale
     * and time zone; a non-positive time or an empty pattern returns "".
     */
    public static String formatTime(long time, String split) {
        if (time <= 0) {
            return "";
        }
        if (TextUtils.isEmpty(split)) {
            return "";
        }
        Date date = new Date(time);
        String res = new SimpleDateFormat(split).format(date);
        return res;

    }

    /**
     * Raw offset in seconds, ignoring daylight saving: UTC+5:30 gives 19800. If reading the zone
     * throws, it falls back to 8 hours, i.e. 28800.
     */
    public static int getTimeZoneOffset() {
        int offsetSeconds = 0;
        try {
            java.util.TimeZone tz = java.util.TimeZone.getDefault();
            offsetSeconds = tz.getRawOffset() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            offsetSeconds = 8 * 60 * 60;
        }
        return offsetSeconds;
    }

    /**
     * Produces "[ Android : release / model / SDK int / widthxheight / versionName]", and any
     * exception yields "". A missing version name prints as "null".
     */
    public static String getDeviceInfo(Context context) {
        try {
            String systemprop_version = Build.VERSION.SDK_INT + "";
            String model = Build.MODEL;
            String appVersion = getVersionName(context);
            String apiVersion = Build.VERSION.RELEASE;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            String resolution = dm.widthPixels + "x" + dm.heightPixels;

            String buyServer = "[ Android : " + apiVersion + " / " + model
                    + " / " + systemprop_version + " / " + resolution + " / " + appVersion + "]";
            StringBuffer buf = new StringBuffer(buyServer);
            return buf.toString();
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Locale.US fixes digits and month names regardless of the device language; the time zone is
     * still the default one.
     */
    public static String formatNow(String formatStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.US);
        return sdf.format(System.currentTimeMillis());
    }


    /**
     * Before Android 11 the storage root is always used. From Android 11 on, the choice depends on
     * the version code of the first install: below 194 keeps the storage root, anything else uses
     * Downloads.
     */
    public static String getRootPath() {
        int versionCode = VersionChecker.getFirstInstallVersionCode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (versionCode < 194) {
                return ROOT_PATH_SDCARD.toString();
            } else {
                return ROOT_PATH_DOWNLOADS.toString();
            }
        } else {
            return ROOT_PATH_SDCARD.toString();
        }
    }

    /**
     * Synchronized on the class so concurrent callers do not interleave the existence check and
     * the mkdirs calls. The path is root/record_app_folder/activityName. The mkdirs results are
     * not checked, so the path is returned even if the folder could not be created.
     */
    public static synchronized String getRecordFolder(Context context, String activityName) {

        File folder = new File(
                getRootPath() + "/" + context.getResources().getString(R.string.record_app_folder) + "/" + activityName);

        if (!folder.exists()) {
            folder.mkdirs();
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
        }
        return folder.getAbsolutePath();
    }

    /**
     * The file name is the MD5 hex of the phone number, so one number always maps to one file.
     * Characters such as '+' never reach the file system. A null number hashes to "" and gives a
     * file named ".mp3".
     */
    public static String getMp3FilePath(Context context, String activityName, String phoneNumber) {
        return getRecordFolder(context, activityName) + "/" + md5String(phoneNumber) + ".mp3";
    }

    public static String getTmpFilePath(Context context, String activityName, String phoneNumber) {
        return getRecordFolder(context, activityName) + "/" + md5String(phoneNumber) + ".tmp";
    }

    /**
     * Returns true only while no version code is stored, then stores the current one, so every
     * later call returns false; it does not update the code on upgrades.
     */
    public static boolean isFirstLaunch(Context context) {
        int curVerCode = VersionChecker.getVersionCode(context);
        int lastVerCode = PreferenceHelper.getInstance().getInt("current_version_code", 0);
        if (lastVerCode == 0) {
            PreferenceHelper.getInstance().putInt("current_version_code", curVerCode);
            return true;
        }
        return false;
    }

    /**
     * Requires a stored code and a higher current one, then stores the new code so each upgrade is
     * reported once. Example: stored 120, current 125 returns true and stores 125, and the next
     * call returns false. While nothing is stored it always returns false.
     */
    public static boolean isVersionUpgraded(Context context) {
        int curVerCode = VersionChecker.getVersionCode(context);
        int lastVerCode = PreferenceHelper.getInstance().getInt("current_version_code", 0);
        if (curVerCode > lastVerCode && lastVerCode != 0) {
            PreferenceHelper.getInstance().putInt("current_version_code", curVerCode);
            return true;
        }
        return false;
    }


    /**
     * @return md5加密
     */
    public static String md5(byte[] bytes) {
        // Returns null if the digest cannot be obtained; the hex text comes from
        // EmojiUtils.bytesToHex rather than bytesToHexString below.
        String result = null;
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(bytes);
            byte[] temp = messagedigest.digest();
            result = EmojiUtils.bytesToHex(temp);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @return md5加密
     */
    public static String md5String(String str) {
        // Null input yields "" rather than a hash; any string otherwise yields 32 lowercase hex
        // characters.
        if (str == null) {
            return "";
        }
        String cacheKey = "";
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which is UTF-8 on Android, so the hash
            // depends on that encoding.
            mDigest.update(str.getBytes(), 0, str.getBytes().length);
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return cacheKey;
    }

    /**
     * Each byte becomes two lowercase hex characters. Masking after the shift handles negative
     * bytes: -1 shifted right 4 is still -1, and & 0x0f gives 15, so the byte prints as "ff".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bytes.length * 2);

        final String hex = "0123456789abcdef";
        for (int i = 0; i < bytes.length; i++) {
            sb.append(hex.charAt((bytes[i] >> 4) & 0x0f));
            sb.append(hex.charAt(bytes[i] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * MATCH_UNINSTALLED_PACKAGES also finds packages removed with their data kept. Any lookup
     * failure leaves foundVersion null, which gives false.
     */
    public static boolean isAppInstalled(Context ctx, String packageName) {
        if (packageName == null) {
            return false;
        }

        final PackageManager pkgMgr = ctx.getPackageManager();
        String foundVersion = null;
        try {
            final ApplicationInfo foundInfo = pkgMgr.getApplicationInfo(packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES);
            foundVersion = foundInfo.packageName;
        } catch (Exception e) {
        }

        return (!TextUtils.isEmpty(foundVersion));
    }

    /**
     * The text is trimmed before copying; a null string throws NullPointerException.
     */
    public static void copyToClipboard(String str, Context mContext) {
        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(str.trim());
    }

    /**
     * Returns a calling code, not an ISO code. It first maps the SIM country ("us" becomes "US"
     * and then 1, "gb" gives 44). When there is no SIM country or the region is unknown, the
     * result is 0 and it tries the system locale country instead. If both give 0, it defaults to
     * 1.
     */
    public static int getCountryCode(Context context) {

        int cc = 0;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                String countryCode = tm.getSimCountryIso();

                if (!TextUtils.isEmpty(countryCode)) {
                    cc = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode.toUpperCase(Locale.US));
                }
            }

        } catch (Exception e) {

        }

        if (cc == 0) {

            String countryCode = null;
            Locale locale = null;

            try {
                try {
                    // Resources.getSystem() reflects the device locale rather than any locale the
                    // app may have applied.
                    locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                } catch (Exception e) {
                    locale = Locale.getDefault();
                }

                countryCode = locale.getCountry();
                if (!TextUtils.isEmpty(countryCode)) {
                    cc = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode);
                }

            } catch (Exception e) {

            }
        }

        if (cc == 0) {
            return 1;
        }

        return cc;
    }

    /**
     * With no active network getActiveNetworkInfo returns null, and the NullPointerException from
     * isConnected is caught so the result is false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivmanage = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = connectivmanage.getActiveNetworkInfo();
            return networkinfo.isConnected();
        } catch (NullPointerException e) {

        }

        return false;
    }

    /**
     * Treats the device as on a VPN when an interface named tun0 or ppp0 is up and has at least
     * one address; any Throwable while enumerating gives false.
     */
    public static boolean isVpnConnected() {

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }

            // Collections.list copies the enumeration into a list before iterating.
            Iterator<NetworkInterface> iterator = Collections.list(interfaces).iterator();

            while (iterator.hasNext()) {
                NetworkInterface networkInterface = (NetworkInterface) iterator.next();
                if (networkInterface != null && networkInterface.isUp() && networkInterface.getInterfaceAddresses().size() != 0) {
                    if ("tun0".equals(networkInterface.getName()) || "ppp0".equals(networkInterface.getName())) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Unlike isNetworkConnected, only Wi-Fi and mobile networks count, so Ethernet, Bluetooth or
     * VPN-typed networks return false; a null ConnectivityManager is not guarded here.
     */
    public static boolean isWifiOrMobileConnected(Context context) {

        ConnectivityManager connectivmanage = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivmanage.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()
                && (networkinfo.getType() == ConnectivityManager.TYPE_WIFI
                || networkinfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            return true;
        }

        return false;

    }

    /**
     * 通过包名获取版本号
     */
    public static String getVersionName(Context context) {
        // Stays null when the package lookup fails, and getDeviceInfo then prints "null".
        String version = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Returns the first install time in milliseconds, or 0 if the package is not found.
     */
    public static long getFirstInstallTime(Context context, String pkg) {
        long date = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(pkg, 0);
            date = info.firstInstallTime;
        } catch (Exception e) {
        }

        return date;
    }

    /**
     * Returns the package name as PackageManager resolves it for this context, or "" if the lookup
     * throws.
     */
    public static String getPackageName(Context context) {
        String pkg = "";

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            pkg = info.packageName;
        } catch (Exception e) {
            return "";
        }

        return pkg;
    }


    /**
     * Persists only for a logged-in user. commit() writes synchronously before the event is
     * posted, so listeners refreshing the caller id read the new value.
     */
    public static void saveCallType(String value) {
        if (User.getInstance().isLoggedIn()) {
            PreferenceHelper.getInstance().getPreferences().edit()
                    .putString("_call_type", value).commit();

            EventMessenger.post("messenger_refresh_caller_id");
        }
    }

    /**
     * Unset returns ""; any stored value other than "buy" or "verify", including unknown strings,
     * maps to "anonymous".
     */
    public static String getCallType() {
        String callType = PreferenceHelper.getInstance().getPreferences().getString("_call_type", "");
        if (TextUtils.isEmpty(callType)) {
            return "";
        }
        if (TextUtils.equals(callType, "buy")) {
            return "buy";
        } else if (TextUtils.equals(callType, "verify")) {
            return "verify";
        }
        return "anonymous";
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; alpha applies to the
     * whole window, 0 transparent to 1 opaque.
     */
    public static void setBackgroundAlpha(Context context, float alpha) {
        Activity activity = (Activity) context;
        final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    /**
     * True when the SIM country is "us" (case-insensitive) or when a specific helper package is
     * installed; a null country skips to the package check.
     */
    public static boolean isUsOrAdUnlocked(Context context) {
        String cc = LocaleUtils.getSimCountryCode(context);
        if (cc != null && "us".equals(cc.toLowerCase())) {
            return true;
        }

        return isAppInstalled(context, "com.emojifamily.emoji.keyboard.tool.adunlocker");
    }

    /**
     * Compares the top activity against the main screen and the message compose screen only.
     */
    public static boolean isAppActivityOnTop(Context context) {
        String mainActivity = MainActivity.class.getName();
        String smsActivity = ComposeMessageActivity.class.getName();
        return isTopActivity(context, mainActivity) || isTopActivity(context, smsActivity);
    }

    /**
     * Inspects only the top task. getRunningTasks is limited on newer Android versions to the
     * caller's own tasks, so in practice this reflects this app's top activity.
     */
    public static boolean isTopActivity(Context context, String classPathOrName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos;
        runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            ComponentName componentName = runningTaskInfos.get(0).topActivity;
            if (componentName != null) {
                String currentClassName = componentName.getClassName();
                return !TextUtils.isEmpty(currentClassName) && currentClassName.equals(classPathOrName);
            }
        }
        return false;
    }

    /**
     * Both mute flags default to false when never stored.
     */
    public static boolean isCallMute() {
        return PreferenceHelper.getInstance().getBoolean("pref_call_is_mute", false);
    }

    public static boolean isMsgMute(Context context) {
        return PreferenceHelper.getInstance().getBoolean("pref_msg_is_mute", false);
    }

    /**
     * Returns whether the input method accepted the request; false when the service is
     * unavailable. The view normally needs focus for the keyboard to appear.
     */
    public static boolean showSoftInput(
            Context mContext, View focusView) {

        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            return imm.showSoftInput(focusView, 0);

        return false;
    }

    /**
     * Opens the system VPN settings by action string; if no activity handles it, the exception is
     * only printed.
     */
    public static void openVpnSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.net.vpn.SETTINGS");
            context.startActivity(intent);
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            localActivityNotFoundException.printStackTrace();
        }
    }

    public static String getClickSmsBroadcastContent() {
        return PreferenceHelper.getInstance().getString("pref_click_sms_broadcast_content", "");
    }

    /**
     * Reads remote-config JSON and decodes it with Gson. Empty text or a parse failure both return
     * a fresh RemoteBCData, so callers always get an object for those cases.
     */
    public static RemoteBCData getSmsBroadcastData() {
        AppPrefsProvider appPreferenceManager = AppPrefsProvider.getInstance();
        String psJsonNotmat = appPreferenceManager.getString("json_sms_broadcast_content");
        RemoteBCData rbcData = new RemoteBCData();
        if (!TextUtils.isEmpty(psJsonNotmat)) {
            try {
                // RemoteBCData is not generic, so this TypeToken resolves to the plain class.
                Type _ANNOUNCEMENTS_DATA = new TypeToken<RemoteBCData>() {
                }.getType();
                rbcData = new Gson().fromJson(psJsonNotmat, _ANNOUNCEMENTS_DATA);
            } catch (Exception e) {
                return rbcData;
            }
        }
        return rbcData;
    }

    /**
     * Same decoding as getSmsBroadcastData but for the json_broadcast_content key.
     */
    public static RemoteBCData getBroadcastData() {
        AppPrefsProvider appPreferenceManager = AppPrefsProvider.getInstance();
        String psJsonNotmat = appPreferenceManager.getString("json_broadcast_content");
        RemoteBCData rbcData = new RemoteBCData();
        if (!TextUtils.isEmpty(psJsonNotmat)) {
            try {
                Type _ANNOUNCEMENTS_DATA = new TypeToken<RemoteBCData>() {
                }.getType();
                rbcData = new Gson().fromJson(psJsonNotmat, _ANNOUNCEMENTS_DATA);
            } catch (Exception e) {
                return rbcData;
            }
        }
        return rbcData;

    }

    /**
     * Entries are '#'-separated with the dial code in the fourth field. With the helper package
     * installed, the full array is returned; otherwise the list is copied and the first "+86"
     * entry is dropped. A null context yields an empty array.
     */
    public static String[] getCountryCodes(Context context) {
        if (context == null) {
            return new String[0];
        }
        final String[] codes = context.getResources().getStringArray(
                R.array.country_codes_array);

        if (isAppInstalled(context, "com.emojifamily.emoji.keyboard.tool.adunlocker")) {
            return codes;
        }

        final List<String> filteredStrings = new ArrayList<String>();
        for (String code : codes) {
            filteredStrings.add(code);
        }

        for (String str : filteredStrings) {
            // For an entry shaped "a#b#c#+86", split("#")[3] is "+86". An entry with fewer than
            // four fields would throw ArrayIndexOutOfBoundsException here.
            if (TextUtils.equals("+86", str.split("#")[3])) {
                if (filteredStrings.contains(str)) {
                    filteredStrings.remove(str);
                    // Breaking right after remove() ends the for-each before the iterator can
                    // notice the modification and throw ConcurrentModificationException.
                    break;
                }
            }
        }

        return filteredStrings.toArray(new String[filteredStrings.size()]);
    }


    /**
     * A body counts as signature-only when it equals a newline followed by the signature. endTip
     * always starts with "\n", so it is never empty; with an empty signature a body of just "\n"
     * matches.
     */
    public static boolean isSignatureOnly(Context mContext, String body) {
        String endTip = "\n"
                + MessagingPreferenceActivity.getSignature(mContext);

        if (!TextUtils.isEmpty(endTip) && !TextUtils.isEmpty(body)
                && endTip.equals(body)) {
            return true;
        }

        return false;
    }

    /**
     * Checks char by char, so characters outside the BMP are seen as two surrogate chars; any
     * exception from the check gives false.
     */
    public static boolean containsChinese(String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                return false;
            }

            char[] chars = value.toCharArray();
            for (char cChar : chars) {
                if (Pinyin.isChinese(cChar)) {
                    return true;
                }
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * FLAG_UPDATE_CURRENT makes a new intent with the same requestCode replace the extras of an
     * existing pending intent instead of keeping the old ones.
     */
    public static void setAlarm(Context context, long triggerAtMillis,
                         int requestCode, Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        scheduleAlarm(context, triggerAtMillis, requestCode, intent,
                flags);
    }

    /**
     * FLAG_IMMUTABLE is always added to the caller's flags. RTC_WAKEUP uses wall-clock time and
     * wakes the device. Any exception is swallowed, so a failure simply schedules nothing.
     */
    public static void setRepeatingAlarm(Context context, long triggerAtMillis,
                         long intervalMillis, int requestCode, Intent intent,
                         int flags) {
        flags |= PendingIntent.FLAG_IMMUTABLE;

        try {
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent,
                    flags);
            AlarmManager mAlarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            if (mAlarmManager != null) {
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, pi);
            }
        } catch (Exception e) {
        }
    }

    /**
     * One-shot variant used by setAlarm; AlarmManager.set is inexact from API 19 on, so delivery
     * may be deferred.
     */
    private static void scheduleAlarm(Context context, long triggerAtMillis,
                         int requestCode, Intent intent, int flags) {
        flags |= PendingIntent.FLAG_IMMUTABLE;

        try {
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent,
                    flags);
            AlarmManager mAlarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            if (mAlarmManager != null) {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            }
        } catch (Exception e) {
        }
    }


    /**
     * To cancel, requestCode and an intent equal by Intent.filterEquals to the scheduled one must
     * be passed; extras do not take part in the match.
     */
    public static void cancelAlarm(Context context, int requestCode, Intent intent,
                         int flags) {
        flags |= PendingIntent.FLAG_IMMUTABLE;

        try {
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent,
                    flags);
            AlarmManager mAlarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            if (mAlarmManager != null) {
                mAlarmManager.cancel(pi);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the remote flag once and caches it as 1 or 0, so later changes to the stored value are
     * not seen until the process restarts.
     */
    public static boolean isCallerIdEnabled() {
        if (callerIdEnabledState == -1) {
            callerIdEnabledState = AppPrefsProvider.getInstance().getBoolean("boolean_callerid_enable") ? 1 : 0;
        }

        return (callerIdEnabledState == 1);
    }

    // -1 未读取，1 开启，0 关闭
    private static int callerIdEnabledState = -1;

    /**
     * Both values are first normalized to milliseconds, so one may be in seconds and the other in
     * milliseconds. Example: 1_500_000_000 seconds becomes 1_500_000_000_000 ms; against
     * 1_500_000_200_000 ms the delta is 200000 > 180000, so the result is true.
     */
    public static boolean isTimeDeltaExceeded(long packageInstallTime, long currentTimeMillis) {
        long delta = toMillis(currentTimeMillis)
                - toMillis(packageInstallTime);
        return Math.abs(delta) > MAX_DELTA_TIME;
    }

    private static long toMillis(long timestamp) {
        if (isMillisTimestamp(timestamp)) {
            return timestamp;
        }

        // Values judged not to be milliseconds are taken as seconds and scaled by 1000.
        return timestamp * 1000L;
    }


    /**
     * Counts how many times the value divides by 1000 before reaching zero. Exactly four means
     * 10^12 ≤ value < 10^15. Trace for 1_500_000_000_000: 1_500_000_000, 1_500_000, 1_500, 1, then
     * 0, giving index 4. Zero or negative values give index 0.
     */
    private static boolean isMillisTimestamp(long value) {
        long counter = value;
        int index = 0;
        while (true) {
            counter = counter / 1000;
            if (counter <= 0) {
                break;
            }
            index++;
        }

        return index == 4;
    }

    /**
     * The first call stores the current time, and every later call returns that same stored value;
     * commit() writes it synchronously.
     */
    public static long getNoAnswerFirstRecommendTime() {
        SharedPreferences preferences = PreferenceHelper.getInstance().getPreferences();
        long installTime = preferences.getLong("pref_no_answer_first_recommend_time", 0);
        if (installTime == 0) {
            installTime = System.currentTimeMillis();
            preferences.edit().putLong("pref_no_answer_first_recommend_time", installTime).commit();
        }
        return installTime;
    }

    /**
     * Stored through PreferenceHelper.putString, while the SMS variant below commits directly on
     * the editor.
     */
    public static void saveClickBroadcastContent(String text) {
        PreferenceHelper.getInstance()
                .putString("pref_click_broadcast_content", text);
    }

    public static String getClickBroadcastContent() {
        return PreferenceHelper.getInstance().getString("pref_click_broadcast_content", "");
    }

    public static void saveClickSmsBroadcastContent(String packageName) {
        PreferenceHelper.getInstance().getPreferences().edit()
                .putString("pref_click_sms_broadcast_content", packageName).commit();
    }

    /**
     * A non-null url is the text AvatarDrawable derives its letter and color from, drawn as a
     * circle at full scale; null falls back to the default head image.
     */
    public static Drawable getAvatarDrawable(String url, Resources resource) {

        if (url != null) {
            AvatarDrawable smartDrawable = new AvatarDrawable(
                    resource);
            smartDrawable.setLetterAndColor(url, null);
            smartDrawable.setContactType(1);
            smartDrawable.setScale(1.0f);
            smartDrawable.setOffset(0.0f);
            smartDrawable.setCircular(true);
            return smartDrawable;
        } else {
            return resource.getDrawable(R.mipmap.ic_default_head_big);
        }
    }

    /**
     * Removes every substring match, not a delimited entry: removing "a" from "a:ab:" leaves
     * ":b:". The value is written back even when nothing changed.
     */
    public static void removeFromPreference(String key, String value) {
        String histories = PreferenceHelper.getInstance().getString(key, "");
        if (histories.contains(value)) {
            histories = histories.replace(value, "");
        }
        PreferenceHelper.getInstance()
                .putString(key, histories);
    }

    /**
     * String.split drops trailing empty pieces, so "a::b:" gives [a, "", b]; null or empty text
     * gives an empty list.
     */
    public static List<String> splitByColon(String text) {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            String[] items = text.split(":");
            for (String item : items) {
                parts.add(item);
            }
        }
        return parts;
    }

    public static Notification getForegroundNotification(Context context, String text) {

        // Initialization runs before the channel is built. The channel is created only when
        // missing, which keeps any existing channel settings, and getNotificationChannel needs API
        // 26.
        NotificationInitializer.initialize();
        NotificationChannel channel = NotificationChannels.createChannel(
                "foreground_notification_id", context.getResources().getString(R.string.primary_name),
                NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel("foreground_notification_id") == null) {
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification reopens MainActivity with SINGLE_TOP, reusing it if it is
        // already on top; FLAG_UPDATE_CURRENT refreshes an existing pending intent with request
        // code 1.
        PendingIntent pi = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification noti = new NotificationCompat.Builder(
                context, "foreground_notification_id")
                .setContentTitle(context.getResources().getString(R.string.app_is_running,
                        context.getResources().getString(R.string.primary_name)))
                .setSmallIcon(R.drawable.ic_logo_noti).setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        return noti;
    }

    /**
     * Builds HTML whose img src is the resource id; the ImageGetter parses that id back to an int
     * and loads the drawable. content1 and content2 are parsed as HTML too, so '<' or '&' in them
     * is interpreted as markup.
     */
    public static CharSequence getImageSpannedText(String content1, String content2,
                                 int imageId, Context context) {
        final String contentPrefix = content1;
        final String resIds = "<img src=\"" + imageId + "\">";
        final String contentSuffix = content2;
        final String contentText = contentPrefix + resIds
                + contentSuffix;

        ImageGetter imageGetter = new ImageGetter() {
            @Override
            public Drawable getDrawable(String id) {
                int[] state = {Integer.parseInt(id)};
                Drawable d = context.getResources().getDrawable(
                        state[0]);
                d.setState(state);
                // Bounds must be set or Html renders the image at zero size; the intrinsic size
                // keeps the drawable's own dimensions.
                d.setBounds(0, 0, d.getIntrinsicWidth(),
                        d.getIntrinsicHeight());
                return d;
            }
        };
        return Html.fromHtml(contentText, imageGetter, null);
    }

    /**
     * Without an invite code it shows a toast and returns null. Otherwise it joins the tip
     * strings, the code and the bonus, which formatCents formats as cents with the full-word
     * suffix.
     */
    public static String getInviteShareText(Context context) {
        String inviteCode = User.getInstance().getInviteCode();
        if (TextUtils.isEmpty(inviteCode)) {
            String tip = context.getResources().getString(R.string.share_invite_code_empty_tip);
            if (context instanceof Activity) {
                ToastUtils.show((Activity) context, tip);
            } else {
                // Outside an Activity the generic toast is used with duration 0, the short length.
                ToastUtils.makeText(context, tip, 0).show();
            }
            return null;
        }
        String bonus = formatCents(context,
                AppPrefsProvider.getInstance().getDouble("double_invite_friends_bonus"), false);
        return context.getResources().getString(R.string.share_invite_friends_code_tip1) + "   " + inviteCode + "   "
                + context.getResources().getString(R.string.share_invite_friends_code_tip2) + " " + bonus + " "
                + context.getResources()
                .getString(R.string.share_invite_friends_code_tip3, "call.free.international.phone.call");
    }

    /**
     * Zeroes the hour, minute and second of the current time in the default time zone and returns
     * the result in epoch milliseconds.
     */
    public static long getTodayStartTime() {
        Calendar c = new GregorianCalendar();
        c.set(Calendar.HOUR_OF_DAY, 0);// Calendar.HOUR 小时只有0-12，而HOUR_OF_DAY是 0-23 小时！
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The first parameter is a View whose window token identifies the window to hide the keyboard
     * from; a null InputMethodManager throws here.
     */
    public static void hideSoftInput(View context, Context activity) {

        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(context.getWindowToken(), 0); // 隐藏键盘

    }

    /**
     * keepNum 0 is allowed and only negatives throw. round(2.345, 2) goes through "2.345" rather
     * than the binary value, so it returns 2.35.
     */
    public static double round(double value, int keepNum) {
        if (keepNum < 0) {
            throw new IllegalArgumentException("保留的小数位数必须大于零");
        }
        BigDecimal b = new BigDecimal(Double.toString(value));
        return b.setScale(keepNum, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Pattern yyyy-MM-dd HH:mm in the default locale and time zone; empty or unparseable text
     * returns null, and SimpleDateFormat.parse ignores text after a match.
     */
    public static Date parseDate(String temp) {

        if (TextUtils.isEmpty(temp)) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Date result = null;
        try {
            result = sdf.parse(temp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Opens the user's SMS app prefilled with number and body; if no app handles smsto,
     * startActivity throws ActivityNotFoundException to the caller.
     */
    public static void sendSms(Context context, String number, String body) {
        Uri uri = Uri.parse("smsto:" + number);

        Intent mIntent = new Intent(Intent.ACTION_SENDTO, uri);
        mIntent.putExtra("sms_body", body);

        context.startActivity(mIntent);
    }

    /**
     * Returns 0 when the package is not installed, which callers can treat as absent.
     */
    public static int getVersionCode(Context c, String pkg) {
        PackageManager packageManager = c.getPackageManager();

        try {
            PackageInfo info = packageManager.getPackageInfo(pkg, 1);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }

    }

    /**
     * Returns the name of the process with the given pid, or null when the list is null or no
     * process matches; newer Android versions list only the caller's own processes.
     */
    public static String getProcessName(Context context,int pId) {
        //获取ActivityManager对象
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //获取正在运行的进程并返回对应pid的进程名
        List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
        if(processInfos == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == pId) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * getIdentifier returns 0 when the name is not found; -1 comes only from an exception.
     */
    public static int getResourceId(Context context, String name, String defType, String defPackage) {
        try {
            return context.getResources().getIdentifier(name, defType, defPackage);
        } catch (Exception e) {
            return -1;
        }
    }

    // Other names under which callers reach the methods above.
    public static String formatCentsValue(Context context, Double price, boolean small) {
        return formatCents(context, price, small);
    }

    /**
     * Returns the same cents string as formatCents, not a dollar amount.
     */
    public static String formatDollar(Context context, Double price, boolean small) {
        return formatCents(context, price, small);
    }

    public static String formatCentsTrimmed(Context context, Double price, boolean small) {
        return formatCentsPrecise(context, price, small);
    }

    /**
     * The primitive arguments are boxed to Double so the string-based BigDecimal path of multiply
     * applies.
     */
    public static Double multiplyDoubles(double v1, double v2) {
        return multiply(v1, v2);
    }

    public static Double divideDoubles(double v1, double v2) {
        return divide(v1, v2);
    }

    public static String formatCurrentTime(String formatStr) {
        return formatNow(formatStr);
    }

    public static String formatTimestamp(long time, String split) {
        return formatTime(time, split);
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the stored no-answer recommendation time, writing the current time on the first
     * call, not the package install time.
     */
    public static long getFirstInstallTime() {
        return getNoAnswerFirstRecommendTime();
    }

    public static int getTimezoneOffset() {
        return getTimeZoneOffset();
    }

    public static String getTempFilePath(Context context, String activityName, String phoneNumber) {
        return getTmpFilePath(context, activityName, phoneNumber);
    }

    public static void setWindowAlpha(Context context, float alpha) {
        setBackgroundAlpha(context, alpha);
    }

    public static Notification buildForegroundNotification(Context context, String text) {
        return getForegroundNotification(context, text);
    }

    public static Drawable getHeadDrawable(String url, Resources resource) {
        return getAvatarDrawable(url, resource);
    }

    public static void hideKeyboard(View view, Context context) {
        hideSoftInput(view, context);
    }

    public static boolean showKeyboard(Context context, View focusView) {
        return showSoftInput(context, focusView);
    }

    public static void applyLinkStyle(SpannableString sp, String strContent, String strKey) {
        setUnderline(sp, strContent, strKey);
    }

    public static boolean isRingerMuted() {
        return isCallMute();
    }

    public static boolean isMessageMuted(Context context) {
        return isMsgMute(context);
    }

    /** The address that About's "e-mail us" row writes to (string feedback_email). */
    public static String getFeedbackEmail(Context context) {
        return context.getString(R.string.feedback_email);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isPackageInstalled(Context ctx, String packageName) {
        return isAppInstalled(ctx, packageName);
    }

    public static String getAppPackageName(Context context) {
        return getPackageName(context);
    }

    /**
     * The first argument is treated as the install time and the second as the current time, but
     * Math.abs makes the result symmetric.
     */
    public static boolean isTimeGapExceeded(long first, long second) {
        return isTimeDeltaExceeded(first, second);
    }

    public static List<String> splitToList(String text) {
        return splitByColon(text);
    }

    public static Date parseDateTime(String temp) {
        return parseDate(temp);
    }

    public static void sendSmsTo(Context context, String number, String body) {
        sendSms(context, number, body);
    }

    /**
     * Public overload of the private five-argument scheduleAlarm: it goes through setAlarm, which
     * adds FLAG_UPDATE_CURRENT before scheduling.
     */
    public static void scheduleAlarm(Context context, long triggerAtMillis, int requestCode, Intent intent) {
        setAlarm(context, triggerAtMillis, requestCode, intent);
    }

    public static RemoteBCData getRemoteSmsBroadcastContent() {
        return getSmsBroadcastData();
    }

    public static void setClickSmsBroadcastContent(String content) {
        saveClickSmsBroadcastContent(content);
    }
}

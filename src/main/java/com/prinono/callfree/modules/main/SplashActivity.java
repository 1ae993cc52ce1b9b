/*
 * Runs a sign-in flow chosen by the launching intent's "type" extra, then opens MainActivity on
 * success, or shows a failure prompt and closes itself. Each entry path builds an AccountKitInfo
 * in accountInfo and posts RequestParams through AnalyticsManager, including an MD5 digest of the
 * sent fields. JSON replies are parsed by onPhoneLoginResult, onFacebookLoginResult or
 * onBindResult, which reach the UI only through MainHandler messages. A success message waits 500
 * ms, then sends a bind request, starts MainActivity and finishes. A failure message shows the
 * failed prompt and finishes 2000 ms later. On API level O, translucent or floating themes have
 * their fixed screen orientation cleared by reflection.
 */
package com.prinono.callfree.modules.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.dao.data.AccountKitInfo;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AccountLogger;
import com.prinono.callfree.utils.ToastUtil;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.modules.event.InvokeGetCreditAndTodayEarnEvent;
import com.prinono.callfree.modules.login.LoginActivity;
import com.prinono.callfree.modules.login.LoginInputNumActivity;
import com.loopj.android.http.RequestParams;

import lib.common.service.net.http.AnalyticsManager;
import lib.common.service.config.AppComponentHolder;
import lib.common.util.EventLogger;
import lib.common.util.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * What codes handled by MainHandler. MSG_PHONE_LOGIN_SUCCESS, MSG_DEVICE_LOGIN_SUCCESS and
     * MSG_INIT_FB_LOGIN_FAIL carry a raw JSON reply in obj. MSG_INIT_FB_LOGIN_SUCCESS carries mdn
     * in obj, the create flag in arg1 and the login mode in arg2.
     */
    private static final int MSG_INIT_FB_LOGIN_SUCCESS = 0x0001;
    private static final int MSG_INIT_FB_LOGIN_FAIL = 0x0003;
    private static final int MSG_LOGIN_FINISH = 0x0004;
    private static final int MSG_INIT_FINISH = 0x0006;
    private static final int MSG_PHONE_LOGIN_SUCCESS = 0x0007;
    private static final int MSG_DEVICE_LOGIN_SUCCESS = 0x0008;

    /**
     * The two request codes let onActivityResult tell phone login from number binding, since both
     * open the same LoginInputNumActivity.
     */
    private static final int REQUEST_CODE_PHONE_LOGIN = 0x0003;
    private static final int REQUEST_CODE_DEVICE_LOGIN = 0x0004;
    private TextView promptView;
    private View loadingLayout;
    private AnalyticsManager apiClient;
    /**
     * Account being signed in, rebuilt by whichever entry path runs. The request builders,
     * sendBindRequest and the success branches all read it, so it must be set before any of them
     * runs.
     */
    private AccountKitInfo accountInfo;
    /**
     * Moves login outcomes onto the main thread; onDestroy empties its queue.
     */
    MainHandler mHandler;
    private String loginType = "";
    private String futureParam = "";

    private boolean pendingFlag = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes validate alike: a result other than RESULT_OK, or a missing or empty
        // "area" extra, ends in a toast and notifyLoginFailed.
        if (REQUEST_CODE_PHONE_LOGIN == requestCode) {
            if (resultCode == Activity.RESULT_OK) {

                String areaNumber = data.getStringExtra("area");
                if (TextUtils.isEmpty(areaNumber) || areaNumber.length() <= 0) {

                    ToastUtil.show(getResources().getString(R.string.login_failed));
                    notifyLoginFailed();
                    return;
                }

                EventLogger.logEvent(SplashActivity.this, "us_login_request_login");
                promptView.setText(getString(R.string.splash_screen_promp_loading));
                loadingLayout.setVisibility(View.VISIBLE);
                String phoneNumber = data.getStringExtra("num");
                // A leading plus is stripped, so area "+1" with num "2345" gives area "1" and
                // areaNumber "12345".
                if (areaNumber.startsWith("+")) {
                    areaNumber = areaNumber.substring(1, areaNumber.length());
                }
                accountInfo = new AccountKitInfo();
                accountInfo.setArea(areaNumber);
                accountInfo.setAreaNumber(areaNumber + phoneNumber);
                accountInfo.setNumber(phoneNumber);
                accountInfo.setType("phone");

                sendPhoneLoginRequest();
            } else {

                ToastUtil.show(getResources().getString(R.string.login_failed));
                notifyLoginFailed();
            }
        } else if (REQUEST_CODE_DEVICE_LOGIN == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String areaNumber = data.getStringExtra("area");
                if (TextUtils.isEmpty(areaNumber) || areaNumber.length() <= 0) {

                    ToastUtil.show(getResources().getString(R.string.login_failed));
                    notifyLoginFailed();
                    return;
                }

                EventLogger.logEvent(SplashActivity.this, "us_login_request_login");
                promptView.setText(getString(R.string.splash_screen_promp_loading));
                loadingLayout.setVisibility(View.VISIBLE);
                String phoneNumber = data.getStringExtra("num");
                if (areaNumber.startsWith("+")) {
                    areaNumber = areaNumber.substring(1, areaNumber.length());
                }
                accountInfo = new AccountKitInfo();
                accountInfo.setArea(areaNumber);
                accountInfo.setAreaNumber(areaNumber + phoneNumber);
                accountInfo.setNumber(phoneNumber);
                // A "device" account goes through sendDeviceLoginRequest, which reads the quick
                // token from CommonUser directly; the next line then copies that same token into
                // accountInfo.
                accountInfo.setType("device");

                sendDeviceLoginRequest();
                accountInfo.setQuickToken(CommonUser.getCurrentUser().getQuickToken());
                EventLogger.logEvent(SplashActivity.this, "login_successed_fb_account");
            } else {

                ToastUtil.show(getResources().getString(R.string.login_failed));
                notifyLoginFailed();
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, because on API level O that call throws when a translucent
        // or floating activity declares a fixed orientation, so the orientation is cleared first.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (isTranslucentTheme()) {
                unlockScreenOrientation();
            }
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        // The handler and both views must exist before the dispatch below, since every entry path
        // updates promptView and loadingLayout and may post failure messages.
        mHandler = new MainHandler(this);
        loadingLayout = findViewById(R.id.splash_loading_layout);
        promptView = (TextView) findViewById(R.id.splash_screen_promp_content);
        apiClient = AnalyticsManager.getInstance();
        apiClient.setTimeout(7000);
        loginType = getIntent().getStringExtra("type");
        futureParam = getIntent().getStringExtra("future");

        // TextUtils.equals tolerates null, so a missing or unknown type reaches the last branch
        // and the activity closes without doing anything. "bind_number" reuses the number entry
        // screen under REQUEST_CODE_DEVICE_LOGIN.
        if (TextUtils.equals(loginType, "phone")) {
            openPhoneLogin(REQUEST_CODE_PHONE_LOGIN);
        } else if (TextUtils.equals(loginType, "bind_number")) {
            openPhoneLogin(REQUEST_CODE_DEVICE_LOGIN);
        } else if (TextUtils.equals(loginType, "automatic_login")) {
            startAutoLogin();
        } else if (TextUtils.equals(loginType, "quick_login")) {
            startQuickLogin();
        } else if (TextUtils.equals(loginType, "quick_login")) {
            startQuickLogin();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages, such as the 500 ms success and 2000 ms finish messages, so none
        // of them reaches a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls, such as the action_push_credit
        // check in goToMainActivity, see the newest launch.
        setIntent(intent);

    }

    // Asks the framework whether the window theme is translucent or floating
    private boolean isTranslucentTheme() {

        boolean result = false;
        // Resolves the internal Window styleable array against this activity's theme and passes
        // the TypedArray to the static ActivityInfo.isTranslucentOrFloating. Any reflection
        // failure is caught and leaves the result false, so the orientation handling is then
        // skipped.
        try {
            Class<?> arrayClass = Class.forName("com.android.internal.R$styleable");
            Field field = arrayClass.getField("Window");
            Object obj = field.get(null);
            TypedArray array = SplashActivity.this.obtainStyledAttributes((int[]) obj);

            Class<?> activityClass = ActivityInfo.class;
            Method method = activityClass.getMethod("isTranslucentOrFloating", TypedArray.class);
            method.setAccessible(true);
            result = (Boolean) method.invoke(null, array);
            array.recycle();

            method.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // Clears the orientation stored in the activity's ActivityInfo
    private boolean unlockScreenOrientation() {

        boolean result = false;

        try {
            // Edits the ActivityInfo held in Activity's private mActivityInfo field in place, so
            // the framework later sees SCREEN_ORIENTATION_UNSPECIFIED. It returns false when the
            // field cannot be reached.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(SplashActivity.this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

            field.setAccessible(false);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {

        // Drops orientation requests on API level O while the theme is translucent or floating,
        // matching what onCreate does to the stored orientation. The reflective theme check runs
        // again on every call.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (isTranslucentTheme()) {
                return;
            }
        }

        super.setRequestedOrientation(requestedOrientation);
    }

    private void openLoginScreen() {
        Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
        // Starts LoginActivity in a new task; each caller finishes this activity right after.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
    }

    private void startAutoLogin() {
        // Both helpers read their input from the current intent, which onNewIntent keeps up to
        // date.
        loginWithAutomaticNumber(getIntent());
    }

    private void startQuickLogin() {
        loginWithDeviceToken(getIntent());
    }

    private void openPhoneLogin(int requestCode) {
        // The result returns through onActivityResult under the given request code.
        EventLogger.logEvent(SplashActivity.this, "show_fb_login");
        Intent intent = new Intent(SplashActivity.this, LoginInputNumActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Parses a login reply that MainHandler delivers on MSG_PHONE_LOGIN_SUCCESS. The "pro" flag is
     * written to pref_messages_premium before the result is checked, so even a failed reply
     * updates it, storing false when the key is absent.
     */
    public void onPhoneLoginResult(String result) {
        boolean success;
        boolean isCreate;
        String mdn;
        String inviteCode;
        boolean isPro;
        try {
            JSONObject jsonObject = new JSONObject(result);
            success = jsonObject.optBoolean("result", false);
            isCreate = jsonObject.optBoolean("create", false);
            mdn = jsonObject.optString("mdn");
            inviteCode = jsonObject.optString("invite_code");
            AppPreferences.getInstance().getEditor();
            isPro = jsonObject.optBoolean("pro", false);
            AppPreferences.getInstance().putBoolean("pref_messages_premium", isPro);
            if (success) {
                // On success the account is saved as Gson JSON. The current CommonUser, if any, is
                // reset, given the new invite code, and has its quick token cleared.
                String appData = new Gson().toJson(accountInfo);
                AccountLogger.saveAccount(appData);
                CommonUser commonUser = CommonUser.getCurrentUser();

                if (commonUser != null) {
                    commonUser.resetCommonUser();
                    commonUser.setInviteCode(inviteCode);
                    commonUser.setQuickToken("");
                }
                promptView.setText(getString(R.string.splash_screen_promp_login_success));
                EventBus.getDefault().a(new InvokeGetCreditAndTodayEarnEvent());

                // Success is reported by a message delayed 500 ms, which leaves the success prompt
                // on screen first. arg1 is 1 for a newly created account, and arg2 is 1, the login
                // mode for this path.
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_INIT_FB_LOGIN_SUCCESS;
                if (mdn != null) {
                    msg.obj = mdn;
                }
                msg.arg1 = (isCreate ? 1 : 0);

                msg.arg2 = 1;
                mHandler.sendMessageDelayed(msg, 500);
                EventLogger.logEvent(SplashActivity.this, "action_new_login_device_success");
            } else {
                // The error code is the integer before the colon, but only when the message splits
                // into exactly two parts. "42:denied" gives 42, while "denied", "1:2:3" and "42:"
                // give -1, because split drops trailing empty strings. A non-numeric prefix such
                // as "x:y" throws NumberFormatException, which the generic catch turns into the
                // same failure path.
                String message = jsonObject.optString("message", "");
                int code = -1;
                if (!TextUtils.isEmpty(message)) {
                    String[] messages = message.split(":");
                    if (messages.length == 2) {
                        code = Integer.parseInt(messages[0]);
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putInt("error", code);
                EventLogger.logEvent(SplashActivity.this, "action_new_login_device_failed", bundle);

                ToastUtil.show(getResources().getString(R.string.login_server_failed));
                notifyLoginFailed();
            }
        } catch (JSONException e) {
            // A reply that is not a JSON object, or any runtime error in the success steps, ends
            // in the same toast and failure path; only the logged event differs.
            EventLogger.logEvent(SplashActivity.this, "login_phone_parse_json_ex");

            ToastUtil.show(getResources().getString(R.string.login_server_failed));
            notifyLoginFailed();
            e.printStackTrace();
        } catch (Exception e) {
            EventLogger.logEvent(SplashActivity.this, "login_success_phone_other_ex");
            ToastUtil.show(getResources().getString(R.string.login_server_failed));
            notifyLoginFailed();
            e.printStackTrace();
        }
    }

    /**
     * Queues MSG_LOGIN_FINISH at once; MainHandler then shows the failed prompt and closes the
     * activity 2000 ms later.
     */
    final void notifyLoginFailed() {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_LOGIN_FINISH;
        mHandler.sendMessage(msg);
    }

    /**
     * loginMode is arg2 of the success message: 1 from onPhoneLoginResult, 0 from
     * onFacebookLoginResult, 2 from onBindResult. isNewUser picks the "newUser" or "oldUser"
     * marker and sets the application's ready flag to match.
     */
    private void goToMainActivity(int loginMode, boolean isNewUser) {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);

        intent.putExtra("signInResult", true);
        intent.putExtra("login_mode", loginMode);

        if (isNewUser) {
            intent.putExtra("login_success", "newUser");
            CallFreeApplication.getInstance().setReady(true);
        } else {
            intent.putExtra("login_success", "oldUser");
            CallFreeApplication.getInstance().setReady(false);
        }

        // When the launching intent carries action_push_credit, fillIn with FILL_IN_ACTION and
        // FILL_IN_DATA copies its action and data onto the MainActivity intent, replacing any
        // already there.
        if (getIntent() != null 
        		&& getIntent().getBooleanExtra("action_push_credit", false)) {
			intent.fillIn(getIntent(), Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
		}

        // Resets the recommend-dialog flag and the SMS success counter with a synchronous commit
        // before MainActivity is started.
        SharedPreferences.Editor editor = AppPreferences.getInstance().getEditor();
        editor.putBoolean("pref_show_recommend_dialog", false);
        editor.putInt("pref_send_sms_success_count", 0);
        editor.commit();

        startActivity(intent);
    }

    static class MainHandler extends Handler {
        /**
         * Static, and holds the activity only weakly, so queued messages do not keep it alive.
         * Once the activity is collected, each message is ignored.
         */
        WeakReference<SplashActivity> activityRef;

        MainHandler(SplashActivity activity) {
            this.activityRef = new WeakReference<SplashActivity>(activity);
        }

        @SuppressLint("WrongConstant")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SplashActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Views are looked up again from the activity because this static class keeps no
            // fields for them.
            View loadingLayout = activity.findViewById(R.id.splash_loading_layout);
            TextView promptView = (TextView) activity.findViewById(R.id.splash_screen_promp_content);

            switch (msg.what) {
                case MSG_INIT_FINISH:
                    activity.finish();
                    break;
                // Order matters: sendBindRequest reads accountInfo before goToMainActivity starts
                // MainActivity and finish closes this screen. An arg1 of 1 marks a new account.
                case MSG_INIT_FB_LOGIN_SUCCESS: {
                    boolean isCreate = msg.arg1 == 1;
                    int loginMode = msg.arg2;
                    Logger.debug("SplashActivity", " msg.obj " + msg.obj);
                    activity.sendBindRequest();
                    activity.goToMainActivity(loginMode, isCreate);

                    activity.finish();
                }
                break;
                case MSG_INIT_FB_LOGIN_FAIL:
                    activity.onFacebookLoginResult(msg.obj.toString());
                    break;
                case MSG_LOGIN_FINISH: {
                    promptView.setText(activity.getString(R.string.login_failed));
                    loadingLayout.setVisibility(View.VISIBLE);
                    // Leaves the failure text visible for 2000 ms, then MSG_INIT_FINISH closes the
                    // activity.
                    Message message = new Message();
                    message.what = MSG_INIT_FINISH;
                    sendMessageDelayed(message, 2000);

                }
                break;
                case MSG_PHONE_LOGIN_SUCCESS:
                    // Each of these cases calls toString on msg.obj, so the message must carry a
                    // non-null reply.
                    activity.onPhoneLoginResult(msg.obj.toString());
                    break;

                case MSG_DEVICE_LOGIN_SUCCESS:
                    activity.onBindResult(msg.obj.toString());
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Parses a reply delivered on MSG_INIT_FB_LOGIN_FAIL, and success continues with login mode 0.
     * Unlike onPhoneLoginResult it neither resets the CommonUser nor clears its quick token, and
     * it also keeps first-login flags in preferences.
     */
    public void onFacebookLoginResult(String resultStr) {
        boolean loginSucc = false, isCreate;
        String mdn;
        String inviteCode;
        boolean isPro;
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            loginSucc = jsonObject.optBoolean("result", false);
            isCreate = jsonObject.optBoolean("create", false);
            mdn = jsonObject.optString("mdn");
            inviteCode = jsonObject.optString("invite_code");
            // editor collects the first-login flags and is committed at the end of the try block.
            // The premium flag goes through a separate edit that commits at once.
            SharedPreferences phoneInfo = AppPreferences.getInstance().getPreferences();
            SharedPreferences.Editor editor = phoneInfo.edit();
            isPro = jsonObject.optBoolean("pro", false);
            AppPreferences.getInstance().getPreferences().edit().putBoolean("pref_messages_premium", isPro).commit();
            if (loginSucc) {
                CommonUser commonUser = CommonUser.getCurrentUser();
                if (commonUser != null) {
                    commonUser.setInviteCode(inviteCode);
                }

                promptView.setText(getString(R.string.splash_screen_promp_login_success));
                EventLogger.logEvent(SplashActivity.this, "login_successed_phone");
                String appData = new Gson().toJson(accountInfo);

                AccountLogger.saveAccount(appData);
                EventBus.getDefault().a(new InvokeGetCreditAndTodayEarnEvent());

                Message msg = mHandler.obtainMessage();
                msg.what = MSG_INIT_FB_LOGIN_SUCCESS;
                if (mdn != null) {
                    msg.obj = mdn;
                }
                msg.arg1 = (isCreate ? 1 : 0);

                msg.arg2 = 0;
                mHandler.sendMessageDelayed(msg, 500);
                // Reads stored values, not pending edits, so on the very first login
                // pref_first_login is still true here and this branch is skipped. On a later
                // success, with that flag false and no success-after-failure recorded yet, the
                // flag is committed and the event is logged once; later successes find it true.
                boolean isFristLogin = phoneInfo.getBoolean("pref_first_login", true);
                boolean isFirstLoginSuccAfterFailed = phoneInfo.getBoolean("pref_first_login_success_after_failed", false);
                if (!isFirstLoginSuccAfterFailed && !isFristLogin) {
                    editor.putBoolean("pref_first_login_success_after_failed", true).commit();
                    EventLogger.logEvent(SplashActivity.this, "first_fb_login_success_after_fialed");
                }

            } else {

                String message = jsonObject.optString("message", "");
                int code = -1;
                if (!TextUtils.isEmpty(message)) {
                    String[] messages = message.split(":");
                    if (messages.length == 2) {
                        code = Integer.parseInt(messages[0]);
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putInt("error", code);
                EventLogger.logEvent(SplashActivity.this, "login_phone_error", bundle);

                ToastUtil.show(getResources().getString(R.string.login_server_failed));
                notifyLoginFailed();
            }
            // Runs for success and failure alike, but only on the first reply ever. It logs
            // whether that reply succeeded, marks success-after-failed on success, then clears
            // pref_first_login; the mark stops the event above from firing for a user whose first
            // login worked. Example: the first reply fails and first_fb_login_failed is logged;
            // the next success logs first_fb_login_success_after_fialed.
            boolean firstLogin = phoneInfo.getBoolean("pref_first_login", true);
            if (firstLogin) {
                if (loginSucc) {
                    editor.putBoolean("pref_first_login_success_after_failed", true);
                    EventLogger.logEvent(SplashActivity.this, "first_fb_login_success");
                } else {
                    EventLogger.logEvent(SplashActivity.this, "first_fb_login_failed");
                }
                editor.putBoolean("pref_first_login", false);
            }
            editor.commit();
        } catch (JSONException e) {
            EventLogger.logEvent(SplashActivity.this, "login_phone_parse_json_ex");
            ToastUtil.show(getResources().getString(R.string.login_server_failed));
            notifyLoginFailed();
            e.printStackTrace();
        } catch (Exception e) {
            EventLogger.logEvent(SplashActivity.this, "login_success_phone_other_ex");
            ToastUtil.show(getResources().getString(R.string.login_server_failed));
            notifyLoginFailed();
            e.printStackTrace();
        }
    }

    /**
     * Parses a reply delivered on MSG_DEVICE_LOGIN_SUCCESS. On success the account type switches
     * to "phone" before the account is saved, and the flow continues with login mode 2. On failure
     * or any exception it posts MSG_LOGIN_FINISH directly, with the same effect as
     * notifyLoginFailed.
     */
    public void onBindResult(String result) {
        boolean loginSucc;
        boolean isCreate;
        String mdn;
        boolean isPro;
        try {
            JSONObject jsonObject = new JSONObject(result);
            loginSucc = jsonObject.optBoolean("result", false);
            isCreate = jsonObject.optBoolean("create", false);
            mdn = jsonObject.optString("mdn");
            AppPreferences.getInstance().getEditor();
            isPro = jsonObject.optBoolean("pro", false);
            AppPreferences.getInstance().putBoolean("pref_messages_premium", isPro);
            if (loginSucc) {
                accountInfo.setType("phone");
                String appData = new Gson().toJson(accountInfo);

                AccountLogger.saveAccount(appData);
                CommonUser commonUser = CommonUser.getCurrentUser();
                commonUser.resetCommonUser();
                promptView.setText(getString(R.string.splash_screen_promp_login_success));
                EventBus.getDefault().a(new InvokeGetCreditAndTodayEarnEvent());

                Message msg = mHandler.obtainMessage();
                msg.what = MSG_INIT_FB_LOGIN_SUCCESS;
                if (mdn != null) {
                    msg.obj = mdn;
                }
                msg.arg1 = (isCreate ? 1 : 0);

                msg.arg2 = 2;
                mHandler.sendMessageDelayed(msg, 500);

                EventLogger.logEvent(SplashActivity.this, "action_new_login_bind_success");

            } else {
                EventLogger.logEvent(SplashActivity.this, "action_new_login_bind_failed");

                String message = jsonObject.optString("message", "");
                int code = -1;
                if (!TextUtils.isEmpty(message)) {
                    String[] messages = message.split(":");
                    if (messages.length == 2) {
                        code = Integer.parseInt(messages[0]);
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putInt("error", code);
                EventLogger.logEvent(SplashActivity.this, "login_phone_error", bundle);

                ToastUtil.show(getResources().getString(R.string.login_server_failed));
                Message warning = mHandler.obtainMessage();
                warning.what = MSG_LOGIN_FINISH;
                mHandler.sendMessage(warning);
            }
        } catch (JSONException e) {
            EventLogger.logEvent(SplashActivity.this, "login_phone_parse_json_ex");
            ToastUtil.show(getResources().getString(R.string.login_server_failed));
            Message message = mHandler.obtainMessage();
            message.what = MSG_LOGIN_FINISH;
            mHandler.sendMessage(message);
        } catch (Exception e) {
            EventLogger.logEvent(SplashActivity.this, "login_success_phone_other_ex");
            ToastUtil.show(getResources().getString(R.string.login_server_failed));
            Message message = mHandler.obtainMessage();
            message.what = MSG_LOGIN_FINISH;
            mHandler.sendMessage(message);
        }
    }

    public void sendBindRequest() {
        RequestParams params = new RequestParams();
        String area = accountInfo.getArea();
        String device = AppUtils.getDeviceId(SplashActivity.this);
        String number = accountInfo.getNumber();
        String type = accountInfo.getType();
        int timeZone = AccountLogger.getTimeZone();
        // An empty number skips the request entirely, which is the case for every account built by
        // loginWithDeviceToken.
        if (number.equals("")) {
            return;
        }

        params.b("area", area);
        params.b("device", device);
        params.b("num", number);
        params.b("type", type);
        params.put("timezone", timeZone);

        // The digest input is area, device id, number, time zone, type, app key and the JNI cipher
        // key, joined in that order; any change to the order or to a value changes the md5 field.
        String authentication = AnalyticsManager.md5((area + device + number + timeZone + type
                + AppUtils.getAppKey(SplashActivity.this) + CipherUtils.getCipherKeyFromJNI()).getBytes());
        params.b("md5", authentication);

        apiClient.setCredentials(accountInfo.getTotalUid(), CommonUser.getTimestampStr());
        apiClient.post(ApiConstants.URL_BIND_DEVICE, params, new BindDeviceResponseHandler(this));
    }

    /**
     * The area field is sent empty, num carries the CommonUser quick token, and phone carries area
     * and number joined. The digest covers quickToken, area, number, type, app key and cipher key
     * in that order, so it includes the real area even though the sent one is empty.
     */
    private void sendDeviceLoginRequest() {
        RequestParams params = new RequestParams();
        String area = accountInfo.getArea();
        String quickToken = CommonUser.getCurrentUser().getQuickToken();
        String number = accountInfo.getNumber();
        String type = accountInfo.getType();

        params.b("area", "");
        params.b("num", quickToken);
        params.b("phone", area + number);
        params.b("type", type);
        String authentication = AnalyticsManager.md5((quickToken + area + number + type
                + AppUtils.getAppKey(SplashActivity.this) + CipherUtils.getCipherKeyFromJNI()).getBytes());
        params.b("md5", authentication);
        apiClient.setCredentials(accountInfo.getTotalUid(), CommonUser.getTimestampStr());
        apiClient.post(ApiConstants.URL_DEVICE_LOGIN, params, new DeviceLoginResponseHandler(this));
    }

    /**
     * For a "device" account the area is blanked before it is both sent and hashed, so the digest
     * input matches the sent field. The digest order is area, num, displayName, type, app key,
     * cipher key.
     */
    private void sendPhoneLoginRequest() {
        RequestParams params = new RequestParams();
        String area = accountInfo.getArea();
        String num = accountInfo.getNumParam();
        String displayName = accountInfo.getDisplayString();
        String type = accountInfo.getType();
        if ("device".equals(type)) {
            area = "";
        }
        params.b("area", area);
        params.b("num", num);
        params.b("displayName", displayName);
        params.b("type", type);

        String authentication = AnalyticsManager.md5((area + num + displayName + type + AppUtils.getAppKey(SplashActivity.this) + CipherUtils.getCipherKeyFromJNI()).getBytes());
        params.b("md5", authentication);
        apiClient.setCredentials(accountInfo.getTotalUid(), CommonUser.getTimestampStr());
        apiClient.post(ApiConstants.URL_PHONE_LOGIN, params, new PhoneLoginResponseHandler(this));
    }

    /**
     * The token comes from the same login_automatic_number extra that automatic login uses. The
     * account gets empty area, number and area number, type "device" and the token, and
     * requestQuickLogin then sends it. A null intent takes the failure path with the
     * check_user_info toast.
     */
    private void loginWithDeviceToken(Intent data) {
        String token = null;
        if (data != null) {
            promptView.setText(getString(R.string.splash_screen_promp_loading));
            loadingLayout.setVisibility(View.VISIBLE);
            token = data.getStringExtra("login_automatic_number");
            accountInfo = new AccountKitInfo();
            accountInfo.setArea("");
            accountInfo.setAreaNumber("");
            accountInfo.setNumber("");
            accountInfo.setQuickToken(token);
            accountInfo.setType("device");
            requestQuickLogin();

        } else {
            EventLogger.logEvent(SplashActivity.this, "login_failed_fb_account_token");
            notifyLoginFailed();
            ToastUtil.show(getResources().getString(R.string.check_user_info));
        }
    }

    /**
     * The user is sent to LoginActivity, and this screen closes, when phoneNumberUtil.a returns
     * null, when phoneNumberUtil.d returns false, or when NumberParseException is thrown.
     * Otherwise area and num are the decimal strings of b() and e(), joined for areaNumber, and
     * the account is sent as a "phone" login.
     */
    private void loginWithAutomaticNumber(Intent data) {
        String phoneNumberString = null;
        if (data != null) {
            promptView.setText(getString(R.string.splash_screen_promp_loading));
            loadingLayout.setVisibility(View.VISIBLE);
            phoneNumberString = data.getStringExtra("login_automatic_number");
            try {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.a(phoneNumberString, null);
                if (phoneNumber == null) {
                    openLoginScreen();
                    finish();
                } else {
                    if (phoneNumberUtil.d(phoneNumber)) {
                        String area = "" + phoneNumber.b();
                        String num = ("" + phoneNumber.e());
                        String areaNumber = area + num;

                        accountInfo = new AccountKitInfo();
                        accountInfo.setArea(area);
                        accountInfo.setAreaNumber(areaNumber);
                        accountInfo.setNumber(num);
                        accountInfo.setType("phone");

                        sendPhoneLoginRequest();
                    } else {
                        openLoginScreen();
                        finish();
                    }
                }
            } catch (NumberParseException e) {
                openLoginScreen();
                finish();
            }

        } else {
            EventLogger.logEvent(SplashActivity.this, "login_failed_fb_account_token");
            notifyLoginFailed();
            ToastUtil.show(getResources().getString(R.string.check_user_info));
        }
    }

    /**
     * The area is the remote config value string_quick_login_area when remote config is available,
     * otherwise the accountInfo area, which loginWithDeviceToken leaves empty. Credentials use the
     * quick token in place of the total uid, and the digest covers area, token, type, app key and
     * cipher key in that order.
     */
    private void requestQuickLogin() {
        String area = accountInfo.getArea();
        FirebaseRemoteConfig remoteConfig = AppComponentHolder.getInstance().getRemoteConfig();
        if (remoteConfig != null) {
            area = remoteConfig.getString("string_quick_login_area");
            EventLogger.logEvent(CallFreeApplication.getInstance(), "action_fetch_area_suc");
        } else {
            EventLogger.logEvent(CallFreeApplication.getInstance(), "action_fetch_area_failed");
        }
        Logger.info(">>> SplashActivity", "loginWithDeviceId@581 -->  Quick login area: " + area);

        RequestParams params = new RequestParams();
        String quickToken = accountInfo.getQuickToken();
        String type = accountInfo.getType();
        params.b("area", area);
        params.b("num", quickToken);
        params.b("type", type);

        String authentication = AnalyticsManager.md5((area + quickToken + type + AppUtils.getAppKey(SplashActivity.this) + CipherUtils.getCipherKeyFromJNI()).getBytes());
        params.b("md5", authentication);

        apiClient.setCredentials(accountInfo.getQuickToken(), CommonUser.getTimestampStr());
        apiClient.post(ApiConstants.URL_QUICK_LOGIN, params, new QuickLoginResponseHandler(this));
    }
}

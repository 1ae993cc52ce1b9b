/*
 * Keeps the current account in a lazily loaded, process-wide singleton backed by a
 * SharedPreferences table, and calls the backend for login, token and number binding. Readers go
 * through getUser(), which rebuilds the CommonUser from the stored keys on first use. The refresh
 * methods then update both the in-memory object and the stored keys. Login first obtains a
 * Firebase Messaging token, posts the device identity, then saves and merges the returned account,
 * and records its progress in mUserState, which shallUserLogin reads. The access token and
 * credential come from a separate getToken request and live only in memory.
 */
package call.free.international.phone.callfree.module.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.twilio.CallManagerService;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.Logger2;
import call.free.international.phone.callfree.tools.PreferenceHelper;
import call.free.international.phone.callfree.tools.ServiceStarter;
import call.free.international.phone.callfree.tools.dao.data.RateDatabaseManager;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import push.PushDispatcher;

import java.util.concurrent.TimeUnit;

public class User {

    public static final int CALL_RATE_OFFSET = 1000;
    public static final int CALL_SERVICE_TWILIO = 0;
    public static final int CALL_SERVICE_PLIVO = 1;
    public static final int CALL_SERVICE_SINCH = 2;

    /**
     * Login progress states: the singleton starts at DISSOCIATE and login sets FETCHING before its
     * request. Success moves to LATEST_DATA; failure falls back to OLD_DATA when a uid can still
     * be produced, or to DISSOCIATE when it cannot.
     */
    private static final int USER_STATE_OLD_DATA = 0;
    private static final int USER_STATE_LATEST_DATA = 1;
    private static final int USER_STATE_FETCHING = 2;
    private static final int USER_STATE_DISSOCIATE = -1;

    /**
     * Keys in the preference table. Whether USER_INFO_UID is present decides whether a stored
     * account exists. The access token, its stamp and the credential have no keys and are never
     * persisted.
     */
    private static final String USER_INFO_UID = "user_info_uid";
    private static final String USER_INFO_CREDIT = "user_info_credit";
    private static final String USER_INFO_INVITE_CODE = "user_info_invite_code";
    private static final String USER_INFO_REGION = "user_info_region";
    private static final String USER_INFO_IS_NEW_USER = "user_info_is_new_user";
    private static final String USER_INFO_SUB_NUMBER = "user_info_sub_number";
    private static final String USER_INFO_SUB_EXPIRED = "user_info_sub_expired";
    private static final String USER_INFO_BIND_AREA_NUMBER = "user_info_bind_area_number";
    private static final String USER_INFO_CHECKIN_TIMES = "user_info_checkin_times";
    private static final String USER_INFO_CHECKIN_ENABLE = "user_info_checkin_enable";

    /**
     * Name of the preference file that checkSharedPreferences fetches on first use.
     */
    private static final String USER_INFO_TABLE = "user_info_table";

    /**
     * Firebase Messaging token cached for the process; while it is empty, login fetches it first,
     * then sends it with the login request.
     */
    private String mFirebaseToken = "";

    /**
     * Volatile so that writes from the login callbacks are visible to shallUserLogin on any
     * thread.
     */
    private volatile int mUserState;

    private SharedPreferences mSharedPreferences;

    /**
     * Null until a stored account is loaded or a login succeeds. Accessors read it directly after
     * getUser() has loaded it. The refresh methods read it without loading it, and do nothing when
     * it is null.
     */
    private volatile CommonUser mUser;

    /**
     * Always returns 2, the value of CALL_SERVICE_SINCH.
     */
    public static int checkCallServices() {
        return 2;
    }

    public static User getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Holder idiom: the instance is created when this class is first initialized, on the first
     * getInstance call, and class initialization runs only once.
     */
    private static class InstanceHolder {
        private static final User instance = new User();

        static User getInstance() {
            return instance;
        }
    }

    private User() {
        mUser = null;
        mUserState = USER_STATE_DISSOCIATE;
    }

    /**
     * Returns 0 when there is no account, so the elapsed time in isAccessTokenInvalid becomes the
     * whole epoch offset and the token counts as expired.
     */
    private long getAccessTokenStamp() {
        if (getUser() == null) {
            return 0L;
        }
        return mUser.accessTokenStamp;
    }

    /**
     * Synchronized with saveUserInfoAfterLogin so that a load from preferences cannot interleave
     * with a save. Does nothing once mUser is set. It leaves mUser null when no uid key is stored,
     * so each later call tries the load again.
     */
    private synchronized void buildCommonUserIfNecessary() {
        if (mUser == null) {
            checkSharedPreferences();
            if (mSharedPreferences.contains(USER_INFO_UID)) {
                CommonUser tempUser = new CommonUser();
                tempUser.region = mSharedPreferences.getString(USER_INFO_REGION, "");
                tempUser.UID = mSharedPreferences.getString(USER_INFO_UID, "");
                tempUser.inviteCode = mSharedPreferences.getString(USER_INFO_INVITE_CODE, "");
                // Credit is stored as a float, so the double read back can differ slightly from
                // the value that was saved.
                tempUser.credit = mSharedPreferences.getFloat(USER_INFO_CREDIT, 0);
                tempUser.consistentTimes = mSharedPreferences.getInt(USER_INFO_CHECKIN_TIMES, 0);
                tempUser.isNewUser = mSharedPreferences.getBoolean(USER_INFO_IS_NEW_USER, false);
                // Check-in is treated as enabled when the key was never written.
                tempUser.checkInEnable = mSharedPreferences.getBoolean(USER_INFO_CHECKIN_ENABLE, true);
                tempUser.bindAreaNumber = mSharedPreferences.getString(USER_INFO_BIND_AREA_NUMBER, "");
                // The subscriber is rebuilt only when both keys exist. Otherwise subscriberItem
                // stays null, and getNumber and getExpiredDate return empty strings.
                if (mSharedPreferences.contains(USER_INFO_SUB_NUMBER) && mSharedPreferences.contains(USER_INFO_SUB_EXPIRED)) {
                    tempUser.subscriberItem = new SubscriberItem();
                    tempUser.subscriberItem.number = mSharedPreferences.getString(USER_INFO_SUB_NUMBER, "");
                    tempUser.subscriberItem.expired = mSharedPreferences.getString(USER_INFO_SUB_EXPIRED, "");
                }
                // The volatile field is assigned only after every field is filled, so no reader
                // sees a partly built user.
                mUser = tempUser;
            }
        }
    }

    /**
     * Uses the stored uid if there is one. When it is empty, derives one as the MD5 of the
     * Firebase installation id, and returns an empty string if neither is available. The derived
     * value is not written to preferences, so it is recomputed on every call.
     */
    private String buildUid() {
        checkSharedPreferences();
        String uid = mSharedPreferences.getString(USER_INFO_UID, "");
        if (TextUtils.isEmpty(uid)) {
            String token = "";
            try {
                // throws while the installation id task is not yet complete
                token = FirebaseInstallations.getInstance().getId().getResult();
            } catch (Exception e) {
            }
            if (!TextUtils.isEmpty(token)) {
                uid = CommonTools.md5(token.getBytes());
            }
        }
        return uid;
    }

    /**
     * Every method that uses mSharedPreferences calls this first, because the field stays null
     * until first use.
     */
    private void checkSharedPreferences() {
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceHelper.getInstance().getPrefsByName(USER_INFO_TABLE);
        }
    }

    /**
     * Asks CallManagerService to log out by starting it with a LOGOUT action.
     */
    private void logoutCallService(Context context) {
        Intent intentStartService = new Intent(context, CallManagerService.class);
        intentStartService.setAction("com.prinono.callfree.LOGOUT");
        ServiceStarter.startServiceCompat(context, intentStartService, "TextFreeUtil - 196");
    }

    /**
     * Updates memory only, and does nothing when mUser is null. It reads the field directly, so it
     * does not trigger a load from preferences.
     */
    private void refreshCredential(String cr) {
        if (mUser == null) {
            return;
        }
        mUser.credential = cr;
    }

    /**
     * Also records the current time, from which isAccessTokenInvalid measures the one-day
     * lifetime. As with refreshCredential, nothing is persisted.
     */
    private void refreshToken(String tk) {
        if (mUser == null) {
            return;
        }
        mUser.accessToken = tk;
        mUser.accessTokenStamp = System.currentTimeMillis();
    }

    /**
     * Sends the area and the area joined to the number; for example, area 44 and number 7700 give
     * 447700. Local state is left unchanged, and the BindBean result goes to the caller's
     * callback.
     */
    public void bindNumber(String area, String number, final DataCallback<BindBean> callback) {
        String uid = getUid();
        ParamsBuilder builder = new ParamsBuilder();
        builder.addUid(uid)
                .url("https://api.example/bindNumberNew.php")
                .checkParam("area", area)
                .checkParam("uid", uid)
                .checkParam("number", area + number)
                .checkFingerprint();
        NetHunter.getInstance().execute(builder, callback);
    }

    /**
     * Reads mUser without loading it, so it returns false until something has called getUser() or
     * a login has succeeded.
     */
    public boolean canUserCheckIn() {
        if (mUser == null) {
            return false;
        }
        return mUser.checkInEnable;
    }

    /**
     * Divides credit by the rate scaled down by 1000 and truncates the result; for example, credit
     * 5.0 and rate 250 give 5 / 0.25 = 20. A zero rate returns 0, because dividing by 0.0 would
     * give Infinity, which the int cast turns into Integer.MAX_VALUE.
     */
    public int computeCallTime(int callRate) {
        if (getUser() == null) {
            return 0;
        }
        if (callRate != 0) {
            return (int) (mUser.credit / (callRate / 1000D));
        } else {
            return 0;
        }
    }

    public String getAccessToken() {
        if (getUser() == null) {
            return "";
        }
        return mUser.accessToken;
    }

    public String getBindNumber() {
        if (getUser() == null) {
            return "";
        }
        return mUser.bindAreaNumber;
    }

    /**
     * With a call type set: "buy" uses the subscription number or "anonymous", "verify" uses the
     * bound number even when it is empty, and any other type gives "anonymous". With no call type,
     * tries the subscription number, then the bound number, then "anonymous".
     */
    public String getCallerID() {
        String callType = CommonTools.getCallType();
        if (!TextUtils.isEmpty(callType)) {
            if (TextUtils.equals(callType, "buy")) {
                String number = getNumber();
                if (TextUtils.isEmpty(number)) {
                    return "anonymous";
                } else {
                    return number;
                }
            } else {
                if (TextUtils.equals(callType, "verify")) {
                    return getBindNumber();
                } else {
                    return "anonymous";
                }
            }
        } else {
            if (!TextUtils.isEmpty(getNumber())) {
                return getNumber();
            } else {
                if (!TextUtils.isEmpty(getBindNumber())) {
                    return getBindNumber();
                } else {
                    return "anonymous";
                }
            }
        }
    }

    public String getCredential() {
        if (getUser() == null) {
            return "";
        }
        return mUser.credential;
    }

    public double getCredits() {
        if (getUser() == null) {
            return 0;
        }
        return mUser.credit;
    }

    public String getExpiredDate() {
        if (getUser() == null || mUser.subscriberItem == null) {
            return "";
        }
        return mUser.subscriberItem.expired;
    }

    public String getInviteCode() {
        if (getUser() == null) {
            return "";
        }
        return mUser.inviteCode;
    }

    /**
     * Stored as a string; a value that does not parse as a double yields 0, after the stack trace
     * is printed.
     */
    public double getLuckEarnToday() {
        checkSharedPreferences();
        String earnString =
                mSharedPreferences.getString(
                        "pref_textfun_account_lucky_earn_today", String.valueOf(0d));
        double earn = 0d;
        try {
            earn = Double.valueOf(earnString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return earn;
    }

    public String getNumber() {
        if (getUser() == null || mUser.subscriberItem == null) {
            return "";
        }
        return mUser.subscriberItem.number;
    }

    public String getRegion() {
        if (getUser() == null) {
            return "";
        }
        return mUser.region;
    }

    /**
     * Requests an access token and credential for the current uid, sending the region as area. On
     * success, both are kept in memory and handed to PushDispatcher; errors are ignored.
     */
    public void getToken() {
        String uid = getUid();
        ParamsBuilder builder = new ParamsBuilder();
        builder.addUid(uid)
                .url("https://api.example/getToken.php")
                .checkParam("area", getRegion())
                .checkParam("uid", uid)
                .checkFingerprint();
        NetHunter.getInstance()
                .execute(
                        builder,
                        new DataCallback<TokenBean>(TokenBean.class) {
                            @Override
                            public void onError(int what, String msg) {}

                            @Override
                            public void onLoading(String reason) {}

                            @Override
                            public void onSuccess(TokenBean body) {
                                // These two calls do nothing if mUser is null when the response
                                // arrives, but PushDispatcher is still updated.
                                User.this.refreshToken(body.token);
                                User.this.refreshCredential(body.credential);
                                PushDispatcher.getInstance().updateCredential(body.credential);
                                PushDispatcher.getInstance().updateToken(body.token, body.application_key);
                            }
                        });
    }

    /**
     * Falls back to buildUid both when no account is stored and when the stored UID is empty, so
     * the result can be empty.
     */
    public String getUid() {
        if (getUser() == null) {
            return buildUid();
        }
        if (TextUtils.isEmpty(mUser.UID)) {
            return buildUid();
        } else {
            return mUser.UID;
        }
    }

    /**
     * The one accessor that triggers the lazy load; the other accessors call it before they read
     * mUser directly.
     */
    public CommonUser getUser() {
        buildCommonUserIfNecessary();
        return mUser;
    }

    public boolean hasSubscription() {
        return getUser() != null
                && mUser.subscriberItem != null
                && !TextUtils.isDigitsOnly(mUser.subscriberItem.number);
    }

    public boolean hasUserInfo() {
        buildCommonUserIfNecessary();
        if (mUser == null) {
            return false;
        }
        return !TextUtils.isEmpty(mUser.UID);
    }

    /**
     * Invalid when the token is empty or at least one day old; for example, a token stamped at
     * 1,000 ms is invalid from 86,401,000 ms onward. Tokens are not persisted, so after a process
     * restart this always returns true until getToken succeeds.
     */
    public boolean isAccessTokenInvalid() {
        if (TextUtils.isEmpty(getAccessToken())
                || System.currentTimeMillis() - getAccessTokenStamp()
                >= TimeUnit.DAYS.toMillis(1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same check as hasUserInfo: an account is loaded and its UID is not empty.
     */
    public boolean isLoggedIn() {
        buildCommonUserIfNecessary();
        if (mUser == null) {
            return false;
        }
        return !TextUtils.isEmpty(mUser.UID);
    }

    public boolean isNewUser() {
        return getUser() != null && mUser.isNewUser;
    }

    /**
     * Login with a default callback: on success it fetches the access token and then the rate
     * table; errors are ignored.
     */
    public void login(Context context) {
        login(
                context,
                new DataCallback<CommonUser>(CommonUser.class) {
                    @Override
                    public void onSuccess(CommonUser body) {
                        User.this.getToken();
                        RateDatabaseManager.getInstance().fetchRates();
                    }

                    @Override
                    public void onError(int what, String msg) {
                    }
                });
    }

    /**
     * Updates memory and the stored key together; apply writes to disk asynchronously. Does
     * nothing when mUser is null, and does not load it first.
     */
    public void refreshBindNumber(String numberWithAreaCode) {
        if (mUser == null) {
            return;
        }
        checkSharedPreferences();
        mUser.bindAreaNumber = numberWithAreaCode;
        mSharedPreferences.edit().putString(USER_INFO_BIND_AREA_NUMBER, numberWithAreaCode).apply();
        Logger2.logInfo(
                "->User",
                "refreshBindNumber@145 --> 更新了绑定的号码：" + mUser.buildJson());
    }

    public void refreshCheckInState(boolean canUserCheckIn) {
        if (mUser == null) {
            return;
        }
        checkSharedPreferences();
        mUser.checkInEnable = canUserCheckIn;
        mSharedPreferences.edit().putBoolean(USER_INFO_CHECKIN_ENABLE, canUserCheckIn).apply();
    }

    public void refreshCheckInTimes(int times) {
        if (mUser == null) {
            return;
        }
        checkSharedPreferences();
        mUser.consistentTimes = times;
        mSharedPreferences.edit().putInt(USER_INFO_CHECKIN_TIMES, times).apply();
    }

    /**
     * Saved as a float, so for example 0.1 reads back as 0.10000000149011612 on the next load from
     * preferences.
     */
    public void refreshCredit(double credit) {
        if (mUser == null) {
            return;
        }
        checkSharedPreferences();
        mUser.credit = credit;
        mSharedPreferences.edit().putFloat(USER_INFO_CREDIT, (float) credit).apply();
    }

    /**
     * Copies the fields into the current item instead of keeping the argument, and ignores a null
     * subscriber. Both keys are written, so the next load rebuilds the item.
     */
    public void refreshSubscriber(SubscriberItem subscriber) {
        if (mUser == null || subscriber == null) {
            return;
        }
        checkSharedPreferences();
        if (mUser.subscriberItem == null) {
            mUser.subscriberItem = new SubscriberItem();
        }
        mUser.subscriberItem.expired = subscriber.expired;
        mUser.subscriberItem.number = subscriber.number;
        mSharedPreferences.edit().putString(USER_INFO_SUB_EXPIRED, subscriber.expired).apply();
        mSharedPreferences.edit().putString(USER_INFO_SUB_NUMBER, subscriber.number).apply();
    }

    /**
     * With no loaded user, the response object itself is adopted, including its UID, invite code
     * and region. Otherwise only credit, check-in state, the new-user flag, the bound number and
     * the subscriber are copied. That way the in-memory access token and credential survive a
     * re-login, and the subscriber object is shared with the response.
     */
    public void refreshUserInfoAfterLogin(CommonUser commonUser) {
        if (mUser == null) {
            mUser = commonUser;
            return;
        }
        mUser.credit = commonUser.credit;
        mUser.consistentTimes = commonUser.consistentTimes;
        mUser.checkInEnable = commonUser.checkInEnable;
        mUser.isNewUser = commonUser.isNewUser;
        mUser.bindAreaNumber = commonUser.bindAreaNumber;
        mUser.subscriberItem = commonUser.subscriberItem;
    }

    /**
     * Clears mUser when no uid was stored yet, so that refreshUserInfoAfterLogin adopts the
     * response whole. Each key gets its own asynchronous apply. Subscriber keys are written only
     * when the response has a subscriber; otherwise the older values stay.
     */
    public synchronized void saveUserInfoAfterLogin(CommonUser commonUser) {
        checkSharedPreferences();
        if (!mSharedPreferences.contains(USER_INFO_UID)) {
            mUser = null;
        }
        mSharedPreferences.edit().putFloat(USER_INFO_CREDIT, (float) commonUser.credit).apply();

        Logger2.logInfo("->User", "refreshUserInfoAfterLogin@217 --> " + " " + commonUser.UID);
        mSharedPreferences.edit().putString(USER_INFO_UID, commonUser.UID).apply();
        mSharedPreferences.edit().putString(USER_INFO_BIND_AREA_NUMBER, commonUser.bindAreaNumber).apply();
        mSharedPreferences.edit().putString(USER_INFO_INVITE_CODE, commonUser.inviteCode).apply();
        mSharedPreferences.edit().putString(USER_INFO_REGION, commonUser.region).apply();
        mSharedPreferences.edit().putInt(USER_INFO_CHECKIN_TIMES, commonUser.consistentTimes).apply();
        mSharedPreferences.edit().putBoolean(USER_INFO_IS_NEW_USER, commonUser.isNewUser).apply();
        mSharedPreferences.edit().putBoolean(USER_INFO_CHECKIN_ENABLE, commonUser.checkInEnable).apply();
        if (commonUser.subscriberItem != null) {
            mSharedPreferences.edit().putString(USER_INFO_SUB_NUMBER, commonUser.subscriberItem.number).apply();
            mSharedPreferences.edit().putString(USER_INFO_SUB_EXPIRED, commonUser.subscriberItem.expired).apply();
        }
    }

    /**
     * Uses commit, so the write finishes before this returns, unlike the apply calls elsewhere.
     */
    public void setLuckEarnToday(String earn) {
        checkSharedPreferences();
        mSharedPreferences
                .edit()
                .putString("pref_textfun_account_lucky_earn_today", earn)
                .commit();
    }

    /**
     * True when no login has succeeded and none is in flight, that is, in the DISSOCIATE or
     * OLD_DATA states.
     */
    public boolean shallUserLogin() {
        return !(mUserState == USER_STATE_LATEST_DATA || mUserState == USER_STATE_FETCHING);
    }

    /**
     * Without a cached messaging token, fetches one and calls itself again when it arrives. If
     * that fetch fails, neither callback is ever called and the state does not change.
     */
    public void login(Context context, DataCallback<CommonUser> resultCallback) {
        if (TextUtils.isEmpty(mFirebaseToken)) {
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(
                            task -> {
                                if (task.isSuccessful()) {
                                    mFirebaseToken = task.getResult();
                                    login(context, resultCallback);
                                }
                            });
            return;
        }
        // Set before the request, so shallUserLogin returns false while the request is in flight.
        mUserState = USER_STATE_FETCHING;
        String uid = getUid();
        // The country code sent as area is also written into the response as its region on
        // success.
        int area = CommonTools.getCountryCode(context);
        ParamsBuilder builder = new ParamsBuilder();
        builder.addUid(uid)
                .url("https://api.example/deviceLoginAcct.php")
                .checkParam("area", String.valueOf(area))
                .checkParam("token", mFirebaseToken)
                .checkParam("uid", uid)
                .checkFingerprint();
        NetHunter.getInstance()
                .execute(
                        builder,
                        new DataCallback<CommonUser>(CommonUser.class) {

                            @Override
                            public void onError(int what, String msg) {
                                if (TextUtils.isEmpty(getUid())) {
                                    mUserState = USER_STATE_DISSOCIATE;
                                } else {
                                    mUserState = USER_STATE_OLD_DATA;
                                }
                                resultCallback.onError(what, msg);
                            }

                            @Override
                            public void onSuccess(CommonUser body) {
                                mUserState = USER_STATE_LATEST_DATA;
                                body.region = String.valueOf(area);
                                // Must run before refreshUserInfoAfterLogin: when no uid was
                                // stored, it clears mUser, so the merge then adopts this response
                                // whole.
                                saveUserInfoAfterLogin(body);
                                refreshUserInfoAfterLogin(body);
                                resultCallback.onSuccess(body);
                                EventMessenger.post("login_success_event");
                                EventMessenger.post("messenger_refresh_credit");
                                // The call service is started only when a context was given; the
                                // events above are posted either way.
                                if (context != null) {
                                    Intent intent = new Intent(context, CallManagerService.class);
                                    ServiceStarter.startServiceCompat(context, intent, "User - 156");
                                }
                            }
                        });
    }
}

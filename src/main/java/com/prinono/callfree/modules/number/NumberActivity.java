/*
 * Hosts the number-selection screen and, when the current user has no SIP username yet, refreshes
 * that user's account data from the server. onCreate fires two signed POST requests, one for user
 * info and one for credit. Each success callback wraps the response body in a Message for
 * MyHandler. The handler parses it, writes the result onto CommonUser.getCurrentUser() and posts a
 * CommonUserDataChangedEvent on the default EventBus, with change type 0 for user info and 1 for
 * credit. The fragments in R.id.num_content share one FragmentListener, mListener, which finishes
 * the activity when an action completes.
 */
package com.prinono.callfree.modules.number;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import base.core.net.http.client.AnalyticsManager;
import base.core.util.EventLogger;
import base.core.util.Logger;

import call.free.international.phone.call.R;

import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.modules.entity.TFUserInfo;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.number.fragment.NumCountryFrag;
import com.prinono.callfree.modules.number.fragment.NumFailedFrag;
import com.prinono.callfree.modules.number.fragment.NumPickFrag;
import com.prinono.callfree.modules.number.fragment.NumTypeFrag;
import com.prinono.callfree.utils.AccountLogger;
import com.prinono.callfree.utils.AppUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberActivity extends BaseActivity {

    /**
     * Created in onCreate on the main thread, so responses sent to it are handled on that thread.
     * Both network callbacks read this field when they fire, so it must be set before either
     * request is sent.
     */
    private MyHandler mHandler;

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * activity from being collected. Each handling step re-reads the reference.
     */
    private static class MyHandler extends Handler {
        WeakReference<NumberActivity> mActivityReference;

        MyHandler(NumberActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @SuppressLint("WrongConstant")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final NumberActivity activity = mActivityReference.get();
            // msg.obj always carries the raw response body as a String. MSG_GET_CREDIT is parsed
            // by parseGetCreditJson, while MSG_GET_USER_INFO is parsed inline.
            switch (msg.what) {
                case MSG_GET_CREDIT:
                    parseGetCreditJson(msg.obj.toString());
                    break;
                case MSG_GET_USER_INFO:
                    // A response is dropped when no user is signed in at the moment the message is
                    // handled.
                    CommonUser currentUser = CommonUser.getCurrentUser();
                    if (currentUser != null) {
                        try {
                            String object = msg.obj.toString();
                            if (!TextUtils.isEmpty(object)) {
                                // The body is expected to be a JSON array of TFUserInfo; the
                                // parsed list is used only to check that it is non-empty.
                                Gson gson = new Gson();
                                //获取TFUserInfo信息
                                List<TFUserInfo> userInfo = gson
                                        .fromJson(object,
                                                new TypeToken<List<TFUserInfo>>() {
                                                }.getType());
                                // Read before setUserInfo, so it tells whether the user was
                                // disabled before this update; onUserEnabled is logged only in
                                // that case.
                                boolean isEnable = !currentUser
                                        .isEnable();
                                // Only a non-empty array replaces the stored info, and setUserInfo
                                // receives the raw string rather than the list. An empty array or
                                // JSON null leaves the user unchanged and posts no event.
                                if (userInfo != null && userInfo.size() > 0) {
                                    currentUser.setUserInfo(object);

                                    CommonUserDataChangedEvent commonUserDataChangedEvent = new CommonUserDataChangedEvent();
                                    commonUserDataChangedEvent
                                            .setChangeType(0);
                                    EventBus.getDefault()
                                            .post(commonUserDataChangedEvent);
                                    if (isEnable) {
                                        AccountLogger.onUserEnabled(activity
                                                .getApplicationContext());
                                    }
                                    AccountLogger
                                            .onUserInfoUpdated(activity
                                                    .getApplicationContext());
                                }
                            }
                        } catch (Exception e) {
                            // A malformed body makes Gson throw and lands here, which skips both
                            // the update and the event.
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        /**
         * 解析网络获取的信用信息
         *
         * @param jsonStr 网络获取的信用信息
         */
        public void parseGetCreditJson(String jsonStr) {
            Logger.log(TAG, "parseGetCreditJson json: " + jsonStr);
            CommonUser currentUser = CommonUser.getCurrentUser();
            if (currentUser != null) {
                NumberActivity activity = mActivityReference.get();
                // Parsing needs a uid and a live, non-finishing activity, because the event logger
                // below uses its application context.
                if (!TextUtils.isEmpty(currentUser.getUid()) && activity != null && !activity.isFinishing()) {
                    try {
                        // A body that is not a JSON object throws JSONException, which is
                        // swallowed: nothing is updated and no event is posted.
                        JSONObject json = new JSONObject(jsonStr);
                        // result defaults to false, so a body without it changes no user fields.
                        boolean result = json.optBoolean("result", false);
                        @SuppressWarnings("unused")
                        String message = json.optString("message");
                        // optDouble yields NaN for a missing or non-numeric credit. NaN >
                        // CREDIT_INSUFFICIENT is false, so no tf_credits_enough event is logged in
                        // that case.
                        Double credit = json.optDouble("credit");
                        @SuppressWarnings("unused")
                        String uid = json.optString("uid");
                        String checkTimesRemain = json.optString("check_times");
                        String checkCreditRemain = json.optString("check_credit");
                        boolean checkEnable = json.optBoolean("check_enable");
                        int sustainedCount = json.optInt("consistent_times");
                        String inviteTotal = json.optString("invite_quantity");
                        String inviteCredit = json.optString("invite_credit");

                        if (result) {
                            // The comparison is strict: a credit of 1.0 logs nothing, while 1.5
                            // logs the event.
                            if (credit > CREDIT_INSUFFICIENT) {
                                EventLogger.logEvent(activity.getApplicationContext(),
                                        "tf_credits_enough");
                            }

                            currentUser.setDollars(credit);
                            currentUser.setCheckTimes(checkTimesRemain);
                            currentUser.setCheckCredit(checkCreditRemain);
                            currentUser.setCheckEnable(checkEnable);
                            currentUser.setSustainedCount(sustainedCount);
                            currentUser.setInviteCredit(inviteCredit);
                            currentUser.setInviteTotal(inviteTotal);
                        }
                        // Posted whether or not result was true, so listeners refresh even when no
                        // field was written.
                        CommonUserDataChangedEvent commonUserDataChangedEvent = new CommonUserDataChangedEvent();
                        commonUserDataChangedEvent
                                .setChangeType(1);
                        EventBus.getDefault()
                                .post(commonUserDataChangedEvent);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    public static final String ACTION_TAG = "number";
    private static final String TAG = "NumberActivity";
    private static final boolean DBG = false;

    /**
     * Set from the "action_from" extra in onCreate. It becomes null when the extra is absent, and
     * then onActionDone does not finish the activity.
     */
    private String mFromTAG = "";
    private AnalyticsManager mHttpClient;

    /**
     * These message codes link each network callback to its branch in MyHandler.handleMessage.
     */
    private static final int MSG_GET_CREDIT = 1;

    private static final int MSG_GET_USER_INFO = 2;

    /**
     * Credit above this value counts as enough.
     */
    private static final double CREDIT_INSUFFICIENT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated first, because it supplies R.id.toolbar for setupActionBar
        // and the NumPickFrag in R.id.num_content that receives mListener below.
        setContentView(R.layout.num_layout);
        mHandler = new MyHandler(this);
        Intent handleIntent = getIntent();
        mFromTAG = handleIntent.getStringExtra("action_from");

        initialRes();
        // The shared client is obtained and given its 7000 ms timeout before the fetches below,
        // which read this field.
        mHttpClient = AnalyticsManager.getInstance();
        //设置超时时间
        mHttpClient.setTimeout(7000);

        // Server data is fetched only when the current user lacks a SIP username. The two requests
        // are asynchronous and independent, so their responses may be handled in either order.
        if (TextUtils.isEmpty(CommonUser.getCurrentUser().getSipUsername())) {
            getUserInfoFromNet();
            getCreditInfoFromNet();
        }
        ((NumPickFrag) getSupportFragmentManager().findFragmentById(R.id.num_content)).setListener(mListener);

        EventLogger.logEvent(this, "tf_get_number_activity_in");
    }

    private NumberFragment.FragmentListener mListener = new NumberFragment.FragmentListener() {

        @Override
        public void onActionDone() {
            // Finishes only when the activity was started with an "action_from" extra.
            if (mFromTAG != null) {
                AccountLogger.handleActionDone(NumberActivity.this);
                finish();
            }
        }

        @Override
        public void goTarget(int badge, Bundle data) {

        }
    };

    /**
     * Casts whatever fragment is in R.id.num_content; a fragment there that is not a
     * NumberFragment would throw ClassCastException.
     */
    private NumberFragment getCurrentFrag() {
        return (NumberFragment) getSupportFragmentManager().findFragmentById(R.id.num_content);
    }

    @SuppressWarnings("unused")
    private String getCurrentTag() {
        NumberFragment current = getCurrentFrag();
        // Returns null when the container is empty. Otherwise it returns the fragment's tag, which
        // showFragment sets to the target number as a string.
        return current != null ? current.getTag() : null;
    }

    private void initialRes() {
        setupActionBar();
    }

    private void setupActionBar() {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Target 0 adds a NumCountryFrag on top without hiding the current fragment and without a
     * back-stack entry. Targets 1, 2 and 4 hide the current fragment, pass data as arguments,
     * attach mListener and record a back-stack entry.
     */
    private void showFragment(int target, Bundle data) {
        NumberFragment newFrag = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragAction = fragmentManager.beginTransaction();
        if (target == 0) {
            newFrag = new NumCountryFrag();
            ((NumCountryFrag) newFrag).setListener(mListener);
        } else {
            // Cases 1, 2 and 4 fall through into one another: the first case reached creates the
            // fragment, and later cases keep it. For example, target 2 skips case 1, builds a
            // NumPickFrag, then runs case 4's shared steps.
            switch (target) {
                case 1: {
                    newFrag = new NumTypeFrag();
                }
                case 2: {
                    if (newFrag == null) {
                        newFrag = new NumPickFrag();
                    }
                }
                case 4: {
                    if (newFrag == null) {
                        newFrag = new NumFailedFrag();
                    }

                    // Hiding the current fragment and adding the transaction to the back stack
                    // lets Back pop the new fragment and reveal the hidden one. Every entry is
                    // named "1" regardless of target.
                    fragAction.hide(getCurrentFrag());
                    newFrag.setArguments(data);
                    ((NumberFragment) newFrag).setListener(mListener);
                    fragAction.addToBackStack(String.valueOf(1));
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The tag is the target number, for example "2" for NumPickFrag.
        fragAction.add(R.id.num_content, newFrag, String.valueOf(target));
        fragAction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends a credit query signed with an MD5 over the concatenated fields, the device's Android
     * ID and the key returned by CipherUtils.getCipherKeyFromJNI(). The response reaches
     * parseGetCreditJson through MSG_GET_CREDIT. Nothing is sent without a current user and a uid.
     */
    public void getCreditInfoFromNet() {
        CommonUser currentUser = CommonUser.getCurrentUser();
        if (currentUser != null) {
            if (!TextUtils.isEmpty(currentUser.getUid())) {
                RequestParams params = new RequestParams();
                String areaCode = currentUser.getRegArea();
                String userName = currentUser.getNumParam();

                int timezone = AccountLogger.getTimezone();
                String loginType = currentUser.getLoginType();
                // For "device" logins the area code is blanked before it is both sent and hashed,
                // so the md5 matches the area param.
                if ("device".equals(loginType)) {
                    areaCode = "";
                }

                params.put("area", areaCode);
                params.put("num", userName);
                params.put("timezone", timezone);
                params.put("type", loginType);

                // The hash input follows the param order. Area "44", num "700", timezone 0 and
                // type "phone" give "447000phone", and the Android ID and key are appended after
                // that.
                String common = areaCode + userName + timezone + loginType;
                String androidId = AppUtils.getAndroidId(this);

                String md5 = AnalyticsManager.md5((common + androidId + CipherUtils.getCipherKeyFromJNI()).getBytes());
                params.put("md5", md5);

                // Auth is set on the shared client right before each post, using the uid and a
                // timestamp from CommonUser.
                mHttpClient.setAuth(currentUser.getUid(), CommonUser.getTimestampStr());
                mHttpClient.post(ApiConstants.GET_CREDIT_URL,
                        params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers,
                                                  byte[] bytes) {
                                // new String(bytes) decodes with the platform default charset. The
                                // body is then sent to mHandler, so parsing happens on the thread
                                // that created the handler.
                                String response = new String(bytes);
                                Message msg = mHandler.obtainMessage();
                                msg.what = MSG_GET_CREDIT;
                                msg.obj = response;
                                mHandler.sendMessage(msg);
                            }

                            // A failed request sends no message, so the cached user data stays as
                            // it was.
                            @Override
                            public void onFailure(int i, Header[] headers,
                                                  byte[] bytes, Throwable throwable) {
                            }
                        });
            }
        }
    }

    /**
     * Uses the same signing scheme as getCreditInfoFromNet, but without timezone in either the
     * params or the hash. The response goes to the MSG_GET_USER_INFO branch. Any exception while
     * building or sending the request is printed and swallowed.
     */
    public void getUserInfoFromNet() {
        try {
            CommonUser currentUser = CommonUser.getCurrentUser();
            if (TextUtils.isEmpty(currentUser.getUid())) {
                return;
            }

            RequestParams params = new RequestParams();

            String areaCode = currentUser.getRegArea();
            String userName = currentUser.getNumParam();
            String loginType = currentUser.getLoginType();
            if ("device".equals(loginType)) {
                areaCode = "";
            }

            params.put("area", areaCode);
            params.put("num", userName);
            params.put("type", loginType);
            // For example, a device login with num "700" hashes "700device" before the Android ID
            // and key, because the area is blank.
            String common = areaCode + userName + loginType;
            String androidId = AppUtils.getAndroidId(this);
            String md5 = AnalyticsManager.md5((common + androidId + CipherUtils.getCipherKeyFromJNI()).getBytes());
            params.put("md5", md5);

            mHttpClient.setAuth(currentUser.getUid(), CommonUser.getTimestampStr());
            mHttpClient.post(ApiConstants.GET_USER_INFO_URL,
                    params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers,
                                              byte[] bytes) {
                            String response = new String(bytes);
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_GET_USER_INFO;
                            msg.obj = response;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(int i, Header[] headers,
                                              byte[] bytes, Throwable throwable) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

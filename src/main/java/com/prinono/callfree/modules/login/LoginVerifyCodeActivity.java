/*
 * Sends a verification code to the chosen number and checks the six-digit code typed back. It uses
 * either Firebase phone auth (mode 0) or a pair of server requests (mode 1), chosen by
 * getVerificationSolutionType. onCreate either sends a code or resumes a countdown begun less than
 * a minute earlier for the same number. The handler drives updateRecaptureButton, which keeps the
 * resend button disabled while countdown is above zero. sendCode records the mode in verifyMode so
 * that submitCode later takes the matching path, and results arrive in callback and
 * response-handler objects. onDestroy cancels pending requests, handler messages and dialogs.
 */
package com.prinono.callfree.modules.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.cipher.CipherUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.DialogUtils;
import com.prinono.callfree.utils.ToastUtil;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.external.widget.materialdialogs.MaterialDialog;
import com.prinono.callfree.modules.constant.ApiConstants;
import lib.core.remote.http.client.AnalyticsManager;
import lib.core.stats.EventLogger;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class LoginVerifyCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preference keys are built as prefix + area code + number, e.g. "tw_count_" + "1" +
     * "5551234". The count prefixes are read in sendTwCode and sendFbsCode.
     */
    public static String twCountKeyPrefix = "tw_count_";
    public static String twDayKeyPrefix = "tw_day_";

    public static String fbsCountKeyPrefix = "fbs_count_";
    public static String fbsDayKeyPrefix = "fbs_day_";

    /**
     * Seconds left before a resend is allowed. It is set to 60 on each send, or to the remainder
     * of an earlier send in onCreate, and is read by updateRecaptureButton.
     */
    int countdown = 60;
    EditText codeEdit;
    private TextView recaptureText;
    String areaCode;
    String phoneNumber;
    Handler mHandler = new CountdownHandler(this);
    Dialog progressDialog;
    /**
     * 0 while no server verification is in progress. submitTwCode sets it to 1, and the sign-in
     * click submits only while it is 0, so repeated taps send one request.
     */
    int submitting = 0;
    private boolean resumed;
    private AnalyticsManager analytics;

    /**
     * -1 until sendTwCode or sendFbsCode loads the stored count for this number, which defaults to
     * 0.
     */
    int twCount = -1;
    /**
     * Stays empty until a code session supplies an id. submitFbsCode treats an empty value as no
     * session and closes the screen with RESULT_CANCELED.
     */
    String verificationId="";

    int fbsCount=-1;
    private MaterialDialog reminderDialog;

    /**
     * Set only in sendCode; before any send it holds its default 0, so submitCode takes the
     * Firebase path.
     */
    private long verifyMode;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (resumed){
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signin_layout:
                if (CallFreeApplication.getInstance().getVerificationSolutionType() == 0L) {
                    EventLogger.logEvent(CallFreeApplication.getInstance(), "click_sign_in_fbs");
                } else {
                    EventLogger.logEvent(CallFreeApplication.getInstance(), "click_sign_in_tw");
                }
                if (!TextUtils.isEmpty(codeEdit.getText())) {
                    String text = codeEdit.getText().toString();
                    // Only a code of exactly six characters is submitted. An empty code or any
                    // other length shows the same error toast.
                    if (text.length() == 6) {
                        if (submitting == 0) {
                            submitCode(text);
                        }
                    } else {
                        ToastUtil.showToast(getResources().getString(R.string.verification_code_error));
                    }
                } else {
                    ToastUtil.showToast(getResources().getString(R.string.verification_code_error));
                }
                break;
            case R.id.recapture_tv:
                // A resend passes the same per-number limit as the input screen, then restarts the
                // 60-second countdown and posts message 0 to restart the handler's updates.
                if (CallFreeApplication.getInstance().canRequestCode(areaCode, phoneNumber)) {
                    countdown = 60;
                    sendCode();
                    mHandler.sendEmptyMessage(0);
                } else {
                    ToastUtil.showToast(getResources().getString(R.string.reached_limit_hint));
                }
                break;
            case R.id.us_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify_code_activity);
        recaptureText = findViewById(R.id.recapture_tv);
        codeEdit = findViewById(R.id.num_et);
        findViewById(R.id.us_back).setOnClickListener(this);
        findViewById(R.id.signin_layout).setOnClickListener(this);
        recaptureText.setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            areaCode = intent.getStringExtra("area");
            phoneNumber = intent.getStringExtra("num");
            analytics = AnalyticsManager.getInstance();
            analytics.setTimeout(7000);
            int elapsedSeconds = 0;
            long now = System.currentTimeMillis();
            // solutionDuration holds the time of the last send in milliseconds. For example, a
            // send 20 s ago gives elapsedSeconds 20 and, for the same number, a countdown of 40
            // with no new code sent.
            if (CallFreeApplication.solutionDuration > 0) {
                elapsedSeconds = (int) ((float) (now - CallFreeApplication.solutionDuration) / 1000);
            }
            // a code was already sent to this number less than a minute ago: continue its countdown
            if (TextUtils.equals(CallFreeApplication.sessionToken, phoneNumber) && elapsedSeconds > 0 && elapsedSeconds < 60) {
                countdown = 60 - elapsedSeconds;
            } else {
                countdown = 60;
                sendCode();
            }
            // Posted in both branches so the resend button shows the countdown straight away.
            mHandler.sendEmptyMessage(0);

            new Timer().schedule(new CountdownTask(LoginVerifyCodeActivity.this), 500);

        } else {
            // Without an intent there is no number to verify, so the screen closes before
            // analytics is assigned.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // analytics is assigned only when the intent was present, so this call can throw on the
        // finish path. The exception is swallowed so the rest of the cleanup still runs.
        try {
            analytics.setCancelled(true);
        } catch (Exception e) {
            // do nothing
        }
        if (mHandler != null) {
            // Removes pending countdown messages so none run against the destroyed views.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (reminderDialog != null && reminderDialog.isShowing()) {
            reminderDialog.dismiss();
            reminderDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    private void sendCode() {
        verifyMode = CallFreeApplication.getInstance().getVerificationSolutionType();
        if (verifyMode == 0L) {
            sendFbsCode();
        } else if (verifyMode == 1L) {
            sendTwCode();
        }
    }

    private void sendFbsCode() {
        fbsCount = AppPreferences.getInstance().getInt(
                fbsCountKeyPrefix + areaCode + phoneNumber, 0);
        // Recording the number and send time lets a reopened screen for the same number continue
        // this countdown instead of sending again.
        CallFreeApplication.sessionToken = phoneNumber;
        CallFreeApplication.solutionDuration = System.currentTimeMillis();
        // Sends to "+" + area code + number, e.g. area "1" and number "5551234" give "+15551234".
        // The request has a 60-second timeout, is bound to this activity, and reports to
        // FbsCodeCallback.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+" + areaCode + phoneNumber,
                60L,
                TimeUnit.SECONDS,
                this,
                new FbsCodeCallback(this)
        );
    }

    private void sendTwCode() {
        twCount = AppPreferences.getInstance().getInt(
                twCountKeyPrefix + areaCode + phoneNumber, 0);
        CallFreeApplication.sessionToken = phoneNumber;
        CallFreeApplication.solutionDuration = System.currentTimeMillis();
        String key = areaCode + phoneNumber;
        // Before each request, a 14-digit local-time string is stored under area + number.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(System.currentTimeMillis()));
        analytics.saveTimestamp(key, timeStamp);

        RequestParams params = new RequestParams();
        params.b("area", areaCode);
        params.b("num", phoneNumber);

        // The digest covers area, number, device id and the value from getCipherKeyFromJNI, joined
        // in that order. submitTwCode builds the same string with the code inserted after the
        // number.
        String m = areaCode + phoneNumber + AppUtils.getDeviceId(this)
                + CipherUtils.getCipherKeyFromJNI();
        String md5 = AnalyticsManager.md5(m.getBytes());
        params.b("md5", md5);

        analytics.postRequest(ApiConstants.SEND_TW_CODE, params, new TwCodeResponseHandler(this));
    }

    final void showReminderDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.m(R.string.reminder);
        builder.a(new TextView(this));
        builder.a(-1);
        builder.l(R.string.btn_i_know);
        builder.k(R.color.primary_color);
        builder.o(R.color.black_87_alpha);
        builder.a(new ReminderOkListener(LoginVerifyCodeActivity.this));

        reminderDialog = builder.a();
        TextView textView = (TextView) reminderDialog.b();
        // The hint's two placeholders receive the limit and one less, e.g. a limit of 5 fills in
        // "5" and "4".
        final long verifyLimit = CallFreeApplication.getInstance().getVerifyLimit();
        textView.setText(Html.fromHtml(getResources().getString(R.string.five_codes_hint, String.valueOf(verifyLimit), String.valueOf(verifyLimit - 1))));
        // getDimensionPixelSize already returns pixels, so the size is set in PX units to avoid
        // scaling it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        reminderDialog.show();
    }

    private void submitFbsCode(String fbsCode) {
        // No verification id means no Firebase session is known, so the screen reports
        // cancellation to its caller instead of trying the code.
        if (TextUtils.isEmpty(this.verificationId)) {
            ToastUtil.showToast("Ah, the server is naughty again. Please try again later");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        PhoneAuthCredential credential;
        // getCredential or the sign-in call may throw. Any exception is logged and toasted, and
        // the screen ends with RESULT_CANCELED.
        try {
            credential = PhoneAuthProvider.getCredential(this.verificationId, fbsCode);
            signInWithCredential2(credential);
        } catch (Exception e1) {
            EventLogger.logEvent(LoginVerifyCodeActivity.this, "action_fbs_verify_code_error_other");
            ToastUtil.showToast("Ah, the server is naughty again. Please try again later");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void submitCode(String fbsCode) {
        // As in sendCode, modes other than 0 and 1 do nothing.
        if (verifyMode == 0L) {
            submitFbsCode(fbsCode);
        } else if (verifyMode == 1L) {
            submitTwCode(fbsCode);
        }
    }

    private void submitTwCode(String code) {
        progressDialog = DialogUtils.showProgressDialog((Context) this, getString(R.string.verifying));
        progressDialog.setOnKeyListener(new DialogKeyListener(LoginVerifyCodeActivity.this));
        if (progressDialog != null) {
            progressDialog.show();
        }
        // The flag is raised before the request goes out, so sign-in taps made while it is pending
        // are ignored.
        submitting = 1;

        String key = areaCode + phoneNumber;
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(System.currentTimeMillis()));
        analytics.saveTimestamp(key, timeStamp);

        RequestParams params = new RequestParams();
        params.b("area", areaCode);
        params.b("num", phoneNumber);
        params.b("code", code);

        String m = areaCode + phoneNumber + code + AppUtils.getDeviceId(this)
                + CipherUtils.getCipherKeyFromJNI();
        String md5 = AnalyticsManager.md5(m.getBytes());
        params.b("md5", md5);

        // The reply goes to VerifyCodeResponseHandler, which holds this activity.
        analytics.postRequest(ApiConstants.VERIFY_TW_CODE, params, new VerifyCodeResponseHandler(this));
    }

    private void signInWithCredential2(PhoneAuthCredential credential) {
        // The listener is scoped to this activity, so Firebase drops it when the activity stops.
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, new SignInCompleteListener(this));
    }

    final void updateRecaptureButton() {
        if (recaptureText != null) {
            // While counting, e.g. countdown 42, the button shows the recapture1 text with "42s",
            // is not clickable and is drawn grey. At 0 or below it switches to recapture2, becomes
            // clickable and uses the primary colour.
            if (countdown > 0) {
                recaptureText.setText(getResources().getString(R.string.recapture1, countdown + "s"));
                recaptureText.setClickable(false);
                recaptureText.setTextColor(getResources().getColor(R.color.black_54_alpha));
                recaptureText.setBackground(getResources().getDrawable(R.drawable.secondary_black_border));
            } else {
                recaptureText.setText(getResources().getString(R.string.recapture2));
                recaptureText.setClickable(true);
                recaptureText.setTextColor(getResources().getColor(R.color.primary_color));
                recaptureText.setBackground(getResources().getDrawable(R.drawable.primary_border));
            }
        }
    }
}

/*
 * Runs the phone-code screen: it requests a one-time code for the area code and number passed in
 * the intent, runs a 60-second resend countdown, checks the typed six-digit code and binds the
 * number to the user once verification succeeds. The route is read from VerifyLimitConfig when a
 * code is requested and kept for verification. It is either Firebase phone auth, where onCodeSent
 * supplies a verificationId that is later turned into a credential, or a pair of server calls to
 * request and to verify. Both routes end in bindPhoneNumber, which sets RESULT_OK and finishes.
 * Per-number daily send counts, and the day they were written, live in shared preferences under
 * the public key prefixes, and VerifyLimitConfig reads them to gate resends.
 * CallFreeApplication.appName and startTime record the last requested number and time, so a
 * reopened screen can resume the countdown instead of requesting again.
 */
package call.free.international.phone.callfree.module.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.user.BindBean;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.Logger2;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;
import com.cysabex.nethunter.response.EmptyModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import analytics.Analytics;
import dialog.CommonDialog;
import toast.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class LoginVerifyCodeActivity extends PermissionActivity implements View.OnClickListener {
    /**
     * Key prefixes joined with area code and number, e.g. "fbs_count_" + "1" + "5551234" gives
     * "fbs_count_15551234". The count keys hold an int and the day keys hold a yyyyMMdd string.
     * They are public because VerifyLimitConfig builds the same keys.
     */
    public static String twCountPrefix = "tw_count_";
    public static String twDayPrefix = "tw_day_";
    public static String fbsCountPrefix = "fbs_count_";
    public static String fbsDayPrefix = "fbs_day_";

    private EditText codeInput;
    private String areaCode;
    private String phoneNum;

    /**
     * Seconds left before resend is allowed; values of 0 or below show the clickable resend state,
     * and error handlers set -1 to reach it at once.
     */
    private int countdown = 60;
    /**
     * Set to 1 while a server verify call is in flight so repeated sign-in taps are ignored; only
     * the server route changes it, and both of its callbacks reset it to 0.
     */
    private int verifyState = 0;
    // Ticks once per second until the resend button becomes clickable again
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Clears queued ticks first, so a second sendEmptyMessage(0) (from resend or
                    // an error) restarts one chain instead of running two at double speed.
                    timerHandler.removeMessages(0);
                    LoginVerifyCodeActivity.this.updateRecaptureButton();
                    // The button is redrawn before the decrement, so starting at 60 it shows 60s,
                    // 59s … 1s and then the resend text when the value reaches 0; after that no
                    // further tick is scheduled.
                    if (countdown > 0) {
                        countdown--;
                        timerHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
            }
        }
    };

    private Dialog loadingDialog;
    private boolean resumed;

    /**
     * Firebase verification id from onCodeSent; it is saved across recreation because
     * verifyFirebaseCode cannot build a credential without it.
     */
    private String verificationId = "";
    private TextView recaptureView;

    /**
     * Snapshot of the stored daily count, taken when a code is requested; the success callbacks
     * store this value plus one, and -1 means no request yet.
     */
    private int twCount = -1;
    private int fbsCount = -1;

    /**
     * Captured when a code is requested, so verification uses the same path that sent it. It stays
     * 0, which equals SOLUTION_FIREBASE, when onCreate resumes a countdown without requesting and
     * without saved state.
     */
    private long solutionType;

    /**
     * Only the two known solution types send anything; for any other value no request is made and
     * dispatchVerify will do nothing either.
     */
    private void requestCode() {
        final long solutionType = VerifyLimitConfig.getInstance().getSolutionType();
        this.solutionType = solutionType;
        if (solutionType == VerifyLimitConfig.SOLUTION_FIREBASE) {
            requestFirebaseCode();
        } else if (solutionType == VerifyLimitConfig.SOLUTION_TWILIO) {
            Logger2.logWarning(">>>⚠️注意⚠️<<<", "##########################################################");
            Logger2.logWarning(">>>⚠️注意⚠️<<<", "## 2020/6/24 1:30 AM");
            Logger2.logWarning(">>>⚠️注意⚠️<<<", "## LoginVerifyCodeActivity --> 225");
            Logger2.logWarning(">>>⚠️注意⚠️<<<", "##########################################################");
            requestTwilioCode();
        }
    }

    /**
     * Reads the count before the send; the stored value changes only if onCodeSent fires. Setting
     * appName and startTime here lets onCreate detect a recent request for the same number.
     */
    private void requestFirebaseCode() {
        fbsCount = PreferenceHelper.getInstance().getPrefs().getInt(fbsCountPrefix + areaCode + phoneNum, 0);
        CallFreeApplication.appName = phoneNum;
        CallFreeApplication.startTime = System.currentTimeMillis();

        // The number is sent in E.164 form, "+" then area code then number, with a 60-second
        // auto-retrieval timeout that matches the resend countdown.
        PhoneAuthProvider.getInstance().verifyPhoneNumber("+" + areaCode + phoneNum, 60, TimeUnit.SECONDS, this, new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onCodeSent(final String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                super.onCodeSent(s, forceResendingToken);
                ToastUtils.show(codeInput, getResources().getString(R.string.verification_code_success));

                Analytics.logEvent("action_fbs_send_code_success");

                // Kept for a manual code entry; verifyFirebaseCode finishes with result 31 if this
                // is still empty.
                LoginVerifyCodeActivity.this.verificationId = s;

                // The reminder appears on the send that takes the count to limit minus one: with a
                // limit of 3 it is the second send of the day (stored count 1 becoming 2).
                if (fbsCount == VerifyLimitConfig.getInstance().getDailyLimit() - 2) {
                    Analytics.logEvent("action_fbs_limit_reminder");
                    showLimitReminder();
                }

                // Writes the count and today's date together; canRequestCode compares the date
                // with today to decide whether the count still applies.
                PreferenceHelper.getInstance().getPrefs().edit().putInt(fbsCountPrefix + areaCode + phoneNum, fbsCount + 1).apply();
                PreferenceHelper.getInstance().getPrefs().edit().putString(fbsDayPrefix + areaCode + phoneNum, CommonTools.formatTimestamp(System.currentTimeMillis(),"yyyyMMdd")).apply();

            }

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Called when Firebase verifies without manual entry, and it goes straight to
                // sign-in without a typed code.
                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Analytics.logEvent("action_fbs_send_code_failed");
                // Ends the screen with result 30 so the caller can tell that sending failed.
                setResult(30);
                finish();
            }
        });
    }

    private void requestTwilioCode() {
        // Same flow as the Firebase route, but the count is only incremented in onSuccess, through
        // PreferenceHelper's own put methods.
        twCount = PreferenceHelper.getInstance().getPrefs().getInt(twCountPrefix + areaCode + phoneNum, 0);
        CallFreeApplication.appName = phoneNum;
        CallFreeApplication.startTime = System.currentTimeMillis();
        ParamsBuilder paramsBuilder = new ParamsBuilder();
        // The request carries the user's uid, the area code and the number.
        paramsBuilder.addUid(User.getInstance().getUid()).url("https://server.example/requestCode.php").checkParam("area", areaCode).checkParam("num", phoneNum).checkFingerprint();
        NetHunter.getInstance().execute(paramsBuilder, new DataCallback<EmptyModel>(EmptyModel.class) {
            @Override
            public void onSuccess(EmptyModel model) {
                try {
                    // Callbacks can arrive after the screen is closing, so all UI and preference
                    // work is skipped then; exceptions inside the callbacks are swallowed.
                    if (!LoginVerifyCodeActivity.this.isFinishing()) {
                        Analytics.logEvent("action_tw_send_code_success");
                        if (twCount == VerifyLimitConfig.getInstance().getDailyLimit() - 2) {
                            Analytics.logEvent("action_tw_limit_reminder");
                            showLimitReminder();
                        }
                        PreferenceHelper.getInstance().putInt(twCountPrefix + areaCode + phoneNum, twCount + 1);
                        PreferenceHelper.getInstance().putString(twDayPrefix + areaCode + phoneNum, CommonTools.formatTimestamp(System.currentTimeMillis(), "yyyyMMdd"));
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    if (!LoginVerifyCodeActivity.this.isFinishing()) {
                        // Error code 0 shows a generic error and closes the screen; any other code
                        // keeps the screen open with resend enabled at once.
                        if (errorCode == 0) {
                            if (!LoginVerifyCodeActivity.this.isFinishing()) {
                                countdown = -1;
                                timerHandler.sendEmptyMessage(0);
                                ToastUtils.show(codeInput, getResources().getString(R.string.verification_error));
                                LoginVerifyCodeActivity.this.finish();
                                return;
                            }
                        } else {
                            // 10212 is shown as the daily-limit hint; every non-zero code is also
                            // logged with its number under us_request_error.
                            if (errorCode == 10212) {
                                ToastUtils.show(codeInput, getResources().getString(R.string.reached_limit_hint));
                                Analytics.logEvent("action_tw_send_code_failed");
                            } else {
                                ToastUtils.show(codeInput, getResources().getString(R.string.verification_error));
                            }
                            Bundle params = new Bundle();
                            params.putInt("error", errorCode);
                            Analytics.logEventWithParams("us_request_error", params);
                            // Setting -1 and sending a tick turns the button into the clickable
                            // resend state immediately, without waiting for the countdown.
                            countdown = -1;
                            timerHandler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Shared by automatic and manual Firebase verification; the listener is bound to this
     * activity, so it is not called after the activity stops. On success the number is bound, and
     * on failure the screen stays open.
     */
    private void signInWithCredential(final PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    bindPhoneNumber();
                } else {
                    Log.w("LoginVerifyCodeActivity", "signInWithCredential:failure", task.getException());
                    // Invalid-credential failures are reported as a wrong code; anything else gets
                    // the generic error.
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        ToastUtils.show(codeInput, getResources().getString(R.string.verification_code_error));
                        Analytics.logEvent("action_fbs_wrong_code");
                    } else {
                        Analytics.logEvent("action_fbs_verify_code_error_other");
                        ToastUtils.show(codeInput, getResources().getString(R.string.verification_error));
                    }
                }
            }
        });
    }

    /**
     * Two visual states: disabled with a seconds label while countdown is positive, and clickable
     * resend styling otherwise.
     */
    private void updateRecaptureButton() {
        if (recaptureView != null) {
            if (countdown > 0) {
                recaptureView.setText(getResources().getString(R.string.recapture1, countdown + "s"));
                recaptureView.setClickable(false);
                recaptureView.setTextColor(getResources().getColor(R.color.black_54_alpha));
                recaptureView.setBackground(getResources().getDrawable(R.drawable.secondary_black_border));
            } else {
                recaptureView.setText(getResources().getString(R.string.recapture2));
                recaptureView.setClickable(true);
                recaptureView.setTextColor(getResources().getColor(R.color.primary_color));
                recaptureView.setBackground(getResources().getDrawable(R.drawable.primary_border));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify_code_activity);
        recaptureView = findViewById(R.id.recapture_tv);
        codeInput = findViewById(R.id.num_et);
        findViewById(R.id.us_back).setOnClickListener(this);
        findViewById(R.id.signin_layout).setOnClickListener(this);
        recaptureView.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            areaCode = intent.getStringExtra("area");
            phoneNum = intent.getStringExtra("num");
            // Restoring these lets a recreated screen verify a Firebase code it had already
            // requested; without saved state solutionType keeps its field default.
            if (savedInstanceState != null) {
                verificationId = savedInstanceState.getString("verificationId", "");
                solutionType = savedInstanceState.getLong("solutionType", solutionType);
            }
            long thisTime = System.currentTimeMillis();
            int lapseTime = 0;
            if (CallFreeApplication.startTime > 0) {
                // Whole seconds since the last request from any instance, truncated by the cast:
                // 25.9 s becomes 25.
                lapseTime = (int) ((thisTime - CallFreeApplication.startTime) / 1000f);
            }
            // Resume only for the same number within the window: a request made 25 s ago gives
            // countdown 35 and no new send. Elapsed time under one second, or 60 s and more, sends
            // a fresh code.
            if (TextUtils.equals(CallFreeApplication.appName, phoneNum) && lapseTime > 0 && lapseTime < 60) {
                countdown = 60 - lapseTime;
            } else {
                countdown = 60;
                requestCode();
            }
            // Starts the tick chain in both branches so the button shows the right state straight
            // away.
            timerHandler.sendEmptyMessage(0);
            // Shows the keyboard 500 ms after creation, leaving the layout time to attach before
            // focusing the input.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (codeInput != null) {
                        CommonTools.showKeyboard(LoginVerifyCodeActivity.this, codeInput);
                    }
                }
            }, 500);
        } else {
            finish();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recapture_tv:
                // Resends are gated by the stored daily count for this number, and the countdown
                // only restarts when the check passes.
                if (!VerifyLimitConfig.getInstance().canRequestCode(areaCode, phoneNum)) {
                    ToastUtils.show(codeInput, getResources().getString(R.string.reached_limit_hint));
                    break;
                }
                countdown = 60;
                requestCode();
                timerHandler.sendEmptyMessage(0);
                break;
            case R.id.signin_layout:
                // The analytics event name is chosen by whether the application's launch millis is
                // zero, not by the route in use.
                if (CallFreeApplication.getInstance().getLaunchMillis() == 0) {
                    Analytics.logEvent("click_sign_in_fbs");
                } else {
                    Analytics.logEvent("click_sign_in_tw");
                }
                // Empty input and any length other than 6 both get the wrong-code toast without a
                // network call.
                if (TextUtils.isEmpty(codeInput.getText())) {
                    ToastUtils.show(codeInput, getResources().getString(R.string.verification_code_error));
                    break;
                } else {
                    String code = codeInput.getText().toString();
                    if (code.length() != 6) {
                        ToastUtils.show(codeInput, getResources().getString(R.string.verification_code_error));
                        break;
                    } else {
                        // A tap while a server verify is pending (verifyState 1) is dropped.
                        if (verifyState == 0) {
                            dispatchVerify(code);
                        }
                        break;
                    }
                }
            case R.id.us_back:
                finish();
                break;
        }
    }

    /**
     * Uses the solutionType captured when the code was requested, so a remote config change in
     * between does not switch routes halfway.
     */
    private void dispatchVerify(String code) {
        if (solutionType == VerifyLimitConfig.SOLUTION_FIREBASE) {
            verifyFirebaseCode(code);
        } else if (solutionType == VerifyLimitConfig.SOLUTION_TWILIO) {
            verifyTwilioCode(code);
        }
    }

    private void verifyFirebaseCode(String code) {
        // No verification id means no code was sent in this session; the screen finishes with
        // result 31.
        if (TextUtils.isEmpty(verificationId)) {
            LoginVerifyCodeActivity.this.setResult(31);
            LoginVerifyCodeActivity.this.finish();
            return;
        }
        try {
            // getCredential is wrapped because a malformed id or code throws here, and that ends
            // the screen with result 31.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithCredential(credential);
        } catch (Exception e) {
            LoginVerifyCodeActivity.this.setResult(31);
            LoginVerifyCodeActivity.this.finish();
        }
    }

    private void verifyTwilioCode(String code) {
        // Dismisses any earlier dialog before replacing the reference, so an older dialog is not
        // left on screen.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = DialogUtils.createLoadingDialog(this, getString(R.string.verifying));
        // Back while verifying only hides the dialog; the request keeps running and its callback
        // still resets verifyState.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.hide();
                    }
                }
                // Returning false lets the dialog go on with its normal back-key handling.
                return false;
            }
        });
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        verifyState = 1;
        ParamsBuilder paramsBuilder = new ParamsBuilder();
        paramsBuilder.addUid(User.getInstance().getUid()).url("https://server.example/verifyCode.php").checkParam("area", areaCode).checkParam("num", phoneNum).checkParam("code", code).checkFingerprint();
        NetHunter.getInstance().execute(paramsBuilder, new DataCallback<EmptyModel>(EmptyModel.class) {
            @Override
            public void onError(int errorCode, String message) {
                try {
                    if (!LoginVerifyCodeActivity.this.isFinishing()) {
                        // Reset first so the user can retry after any failure.
                        verifyState = 0;
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.hide();
                        }
                        // Code 0 shows the wrong-code toast and returns before the error analytics
                        // below; 10103 and 10104 get the wrong-code and expired-code texts, and
                        // the rest get the generic error.
                        if (errorCode == 0) {
                            Analytics.logEvent("action_tw_wrong_code");
                            ToastUtils.show(codeInput, getResources().getString(R.string.verification_code_error));
                            return;
                        } else if (errorCode == 10103) {
                            ToastUtils.show(codeInput, getResources().getString(R.string.verification_code_error));
                            Analytics.logEvent("action_tw_wrong_code");
                        } else if (errorCode == 10104) {
                            ToastUtils.show(codeInput, getResources().getString(R.string.verification_code_exp));
                            Analytics.logEvent("action_tw_expired_code");
                        } else {
                            Analytics.logEvent("action_tw_verify_code_error_other");
                            ToastUtils.show(codeInput, getResources().getString(R.string.verification_error));
                        }
                        Bundle params = new Bundle();
                        params.putInt("error", errorCode);
                        Analytics.logEventWithParams("us_verify_error", params);
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onSuccess(EmptyModel model) {
                try {
                    // Reset even when the screen is finishing; the dialog is hidden before binding
                    // shows its own progress.
                    verifyState = 0;
                    if (!LoginVerifyCodeActivity.this.isFinishing()) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.hide();
                        }
                        bindPhoneNumber();
                    }
                } catch (Exception e) {}
            }

        });
    }

    /**
     * Saves only the state that onCreate reads back; countdown is rebuilt from
     * CallFreeApplication.startTime instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("verificationId", verificationId);
        outState.putLong("solutionType", solutionType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // Drops pending ticks so the handler stops touching views of a destroyed activity, and
        // dismisses open dialogs so their windows are not left attached.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (reminderDialog != null && reminderDialog.isShowing()) {
            reminderDialog.dismiss();
            reminderDialog = null;
        }
        super.onDestroy();
    }


    /**
     * Overridden so every exit, including result-setting finishes from callbacks, hides the
     * keyboard first.
     */
    @Override
    public void finish() {
        if (codeInput != null) {
            CommonTools.hideKeyboard(codeInput, this);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (codeInput != null) {
            CommonTools.hideKeyboard(codeInput, this);
        }
    }

    /**
     * Final step of both routes: it links the verified number to the user on the server.
     */
    private void bindPhoneNumber() {
        // Shown only when the bind call reports onLoading, and dismissed on either result.
        final Dialog progress = DialogUtils.createLoadingDialog(this, "Loading");
        User.getInstance().bindNumber(areaCode, phoneNum, new DataCallback<BindBean>(BindBean.class) {
            @Override
            public void onLoading(String text) {
                progress.show();
            }

            @Override
            public void onSuccess(BindBean bindBean) {
                if (bindBean != null) {
                    // The locally stored bound number is refreshed only when a bean comes back,
                    // but RESULT_OK (-1) is returned either way.
                    User.getInstance().refreshBindNumber(bindBean.bindAreaNumber);
                }
                progress.dismiss();
                LoginVerifyCodeActivity.this.setResult(-1);
                LoginVerifyCodeActivity.this.finish();
            }

            @Override
            public void onError(int code, String msg) {
                // On a bind failure only the progress dialog closes; the screen stays open so the
                // user can tap sign-in again.
                progress.dismiss();
            }

        });
    }

    private CommonDialog reminderDialog;

    /**
     * Builds a one-button notice whose body is a plain TextView filled after build, because the
     * text depends on the current limit.
     */
    private void showLimitReminder() {
        reminderDialog = new CommonDialog.DialogBuilder(this)
                .title(R.string.reminder)
                .customView(new TextView(this))
                .customViewWidth(-1)
                .positiveText(R.string.btn_i_know).positiveColor(R.color.primary_color)
                .titleColor(R.color.black_87_alpha).callback(new CommonDialog.DialogButtonListener() {
                    @Override
                    public void onNegative(CommonDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(CommonDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();
        TextView textView = (TextView) reminderDialog.getCustomView();
        long limit = VerifyLimitConfig.getInstance().getDailyLimit();
        // The HTML string receives the limit and the limit minus one, e.g. "3" and "2" for a limit
        // of 3.
        textView.setText(Html.fromHtml(getResources().getString(R.string.five_codes_hint, String.valueOf(limit), String.valueOf(limit - 1))));
        // getDimensionPixelSize already returns pixels, so the PX unit keeps the size from being
        // scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        reminderDialog.show();
    }
}

/*
 * Drives the full-screen call screen for one call, either incoming (answer/reject buttons) or
 * outgoing (hang up, speaker, dial pad). onCreate reads the number, action and rate from the
 * launching intent and builds the views. It then binds CallManagerService, whose connection fills
 * callService, and listens for call-state broadcasts and ChangeEndCallingEvent. User actions and
 * state changes are forwarded to callService and reflected in the layouts. The callEnded and
 * answering flags are shared across these paths: callEnded decides whether leaving the screen
 * shows a floating window, and answering blocks a second permission request. The proximity sensor
 * drives a wake lock while the activity is resumed.
 */
package com.prinono.callfree.modules.calling;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.util.EventLogger;
import app.common.util.Logger;
import app.common.util.MathUtils;

import call.free.international.phone.call.R;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.dao.CallLogDao2;
import com.prinono.callfree.dao.data.CallLog2;
import com.prinono.callfree.external.widget.callfloatingwindow.FloatingWindowManager;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.DialogUtils;
import com.prinono.callfree.utils.PermissionUtils;
import com.prinono.callfree.utils.PhoneFormatter;
import com.prinono.callfree.utils.ToastUtil;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.ad.AdManager;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.credit.GetCreditActivity;
import com.prinono.callfree.modules.event.ChangeEndCallingEvent;
import com.prinono.callfree.modules.msg.data.ContactInfo;
import com.prinono.callfree.service.CallManagerService;
import com.prinono.callfree.service.CallService;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every button in its layout and as the proximity sensor listener;
 * dial-pad keys reach onNumClick instead.
 */
public class CallingActivity extends BaseActivity implements View.OnClickListener, SensorEventListener {
    private static final String TAG = "CallingActivity";
    private ImageView shrinkImg;
    LinearLayout hangUpOrAnswerLayout;
    private ImageView receiverRejectBtn;
    private ImageView answerBtn;
    RelativeLayout hangUpSpeakerLayout;
    private ImageView digitalKeyboardBtn;
    private ImageView hangUpBtn;
    private ImageView speakerBtn;
    private TextView nameText;
    private TextView numberText;
    private View numberLayout;
    private String displayName;
    private boolean isContactKnown;
    /**
     * Null until the service connection delivers it, so every call into it is guarded by a null
     * check.
     */
    CallService callService;

    /**
     * Holds the DTMF digits typed during this call; it is shown in place of the name while the
     * dial pad is open.
     */
    private StringBuilder dialedDigits = new StringBuilder();
    TextView callTimeText;
    private boolean speakerOn;
    long elapsedTime;
    AlphaAnimation blinkAnimation;
    /**
     * Set once the call is over through the reject or hang-up buttons, the end-call broadcast or
     * ChangeEndCallingEvent. It stops onPause from showing the floating window for a finished
     * call.
     */
    boolean callEnded;
    private Dialog serviceDialog;
    /**
     * Set when an answer or dial permission request starts, so repeated taps or repeated intents
     * do not open a second request while this stays true.
     */
    boolean answering;
    View callingRateLayout;
    /**
     * -1 means the intent carried no rate; onCreate only forwards a rate to the handler when it
     * differs from -1.
     */
    private double rate = -1;
    String action = "";
    String phoneNumber = "";

    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    private PowerManager.WakeLock screenWakeLock;
    TextView callingNumHint;
    View callingNumLayout;
    BitmapDrawable background;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Maximum reading of the proximity sensor; onSensorChanged treats any smaller reading as
     * "near".
     */
    private float maxRange;
    private PowerManager.WakeLock proximityWakeLock = null;
    private int retryCount = 0;
    /**
     * Messages posted here are handled by CallingHandler on the main thread; onDestroy clears
     * every pending message so none runs after the activity is gone.
     */
    Handler mHandler = new CallingHandler(this);

    /**
     * Vertical offset passed to the overlay tip, computed in onPostCreate; it stays 0 if a tip is
     * requested earlier.
     */
    private int contentHeight = 0;
    /**
     * -1 makes the first throttle check in showOverlayTip pass immediately.
     */
    long lastOverlayTipTime = -1L;
    /**
     * Minimum number of seconds between two overlay tips.
     */
    int overlayTipIntervalSec = 5;

    CallStateReceiver callStateReceiver = new CallStateReceiver();

    /**
     * listener called when call service is bound.
     */
    private ServiceConnection serviceConnection = new CallServiceConnection(this);

    /*
     * Disables the KeyGuard State.
     */
    final void disableKeyguard() {
        // isKeyguardActive must run first because it lazily creates keyguardManager, which the
        // next line uses.
        if (this.isKeyguardActive()) {
            this.keyguardLock = keyguardManager.newKeyguardLock(CallingActivity.class.getCanonicalName());
            try {
                this.keyguardLock.disableKeyguard();
            } catch (SecurityException e) {
                // The lock screen stays in place if the system refuses; the call screen still
                // works because of the window flags set in onCreate.
                Logger.e(TAG, "Cannot unlock keyguard");
            }
        }
    }

    private void unregisterStateReceiver() {
        try {
            // Wrapped because unregisterReceiver throws IllegalArgumentException when the receiver
            // is not currently registered.
            unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "Make a protection for register broadcast intent receiver.");
        }
    }

    @Override
    public void onBackPressed() {
        EventLogger.log(this, "action_calling_back");
        // Without overlay permission no floating window can replace this screen, so the screen
        // stays open and the permission tip is shown instead of finishing.
        if (!PermissionUtils.hasOverlayPermission(this)) {
            showOverlayTip();
            EventLogger.log(this, "action_calling_back_pop");
        } else {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeEndCallingEvent(ChangeEndCallingEvent event) {
        // Only marks the call as over; the screen stays open until another path finishes it.
        callEnded = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shrink_img:
                EventLogger.log(this, "action_calling_shrink");
                // Same rule as back: the screen is only left when the floating window can take its
                // place.
                if (!PermissionUtils.hasOverlayPermission(this)) {
                    showOverlayTip();
                    EventLogger.log(this, "action_calling_shrink_pop");
                } else {
                    finish();
                }
                break;

            case R.id.answer:
                // Ignores extra taps while an answer permission request is already running.
                if (answering) {
                    return;
                }
                answering = true;
                AnswerPermissionAction answerAction = new AnswerPermissionAction(this);
                String title = this.getResources().getString(R.string.dialog_answer_call_perm_title);
                String des = this.getResources().getString(R.string.dialog_answer_call_perm_des);
                String grant = this.getResources().getString(R.string.dialog_answer_call_perm_grant);
                // The answer action runs through the base class permission flow with
                // CALL_PERMISSIONS; the dialog texts explain why answering needs them.
                this.performCodeWithPermission(answerAction, title, des, grant, true,
                        "answer_call_request", UIConstant.CALL_PERMISSIONS);
                break;

            case R.id.receiver_reject:
                if (this.callService != null) {
                    try {
                        // The event name records the boolean returned by rejectCall, for example
                        // "tf_reject_call_true".
                        EventLogger.log(this, "tf_reject_call_" + this.callService.rejectCall());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Releases the screen wake lock and keyguard before setting callEnded and
                // finishing, so onPause sees an ended call and shows no floating window.
                releaseWakeLock();
                releaseKeyguard();
                callEnded = true;
                finish();
                break;
            case R.id.hang_up:
                // Hang-up follows the same teardown order as reject, but asks the service to hang
                // up instead of to reject.
                refuseCall();
                releaseWakeLock();
                releaseKeyguard();
                callEnded = true;
                finish();
                break;
            case R.id.digital_keyboard:
                // Acts as a toggle: closing the pad puts the contact name back and shows the
                // number line again only for known contacts, because unknown callers have the
                // formatted number in the name line already.
                if (numberLayout.getVisibility() == View.VISIBLE) {
                    numberLayout.setVisibility(View.INVISIBLE);
                    nameText.setText(this.displayName);
                    if (isContactKnown) {
                        numberText.setVisibility(View.VISIBLE);
                    }
                    digitalKeyboardBtn.setImageResource(R.drawable.ic_call_dial_normal);
                } else {
                    showDialpad();
                }
                break;
            case R.id.speaker:
                // Flips the local state first, updates the icon, then asks the service to apply
                // it; a null service leaves only the icon changed.
                speakerOn = !speakerOn;
                if (speakerOn) {
                    speakerBtn.setImageResource(R.drawable.ic_call_speaker_pressed);
                } else {
                    speakerBtn.setImageResource(R.drawable.ic_call_speaker_normal);
                }
                setSpeaker(speakerOn);
                break;
            case R.id.get_credit_tv:
                this.startActivity(new Intent(this, GetCreditActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.getWindow();
        // Lets the call screen appear over the lock screen, dismiss an insecure keyguard and
        // switch the display on, which an incoming call needs when the device is asleep.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.calling_activity_layout);
        // Runs before the views are looked up so the proximity wake lock exists before onResume
        // registers the listener.
        initSensor();
        shrinkImg = (ImageView) findViewById(R.id.shrink_img);
        shrinkImg.setOnClickListener(this);
        hangUpOrAnswerLayout = (LinearLayout) findViewById(R.id.hang_up_or_answer_layout);
        receiverRejectBtn = (ImageView) findViewById(R.id.receiver_reject);
        receiverRejectBtn.setOnClickListener(this);
        answerBtn = (ImageView) findViewById(R.id.answer);
        answerBtn.setOnClickListener(this);
        hangUpSpeakerLayout = (RelativeLayout) findViewById(R.id.hang_up_speaker_layout);
        digitalKeyboardBtn = (ImageView) findViewById(R.id.digital_keyboard);
        hangUpBtn = (ImageView) findViewById(R.id.hang_up);
        hangUpBtn.setOnClickListener(this);
        speakerBtn = (ImageView) findViewById(R.id.speaker);
        speakerBtn.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.name);
        numberText = (TextView) findViewById(R.id.number);
        callTimeText = (TextView) findViewById(R.id.call_time);
        callingNumHint = (TextView) findViewById(R.id.calling_num_hint);
        callingNumLayout = findViewById(R.id.calling_num_layout);
        numberLayout = findViewById(R.id.layout_number);
        digitalKeyboardBtn.setOnClickListener(this);
        findViewById(R.id.get_credit_tv).setOnClickListener(this);
        callingRateLayout = findViewById(R.id.calling_rate_layout);
        // Hidden by default; message 10 below carries the rate for outgoing calls.
        callingRateLayout.setVisibility(View.INVISIBLE);

        boolean requestDialPerm = false;
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            // Any of these may be missing; phoneNumber can then be null, which makes
            // updateCallState return without changes.
            phoneNumber = intent.getStringExtra("number");
            rate = intent.getDoubleExtra("rate", -1);
            requestDialPerm = intent.getBooleanExtra("request_dial_perm", false);
        }
        // Both messages only queue on the main looper, so they run after onCreate returns and all
        // views are bound.
        mHandler.sendEmptyMessage(4);
        mHandler.sendEmptyMessage(3);
        receiverRejectBtn.setImageResource(R.drawable.ic_call_hangup);
        answerBtn.setImageResource(R.drawable.ic_call_connect);
        digitalKeyboardBtn.setImageResource(R.drawable.ic_call_dial_normal);
        hangUpBtn.setImageResource(R.drawable.ic_call_hangup);
        speakerBtn.setImageResource(R.drawable.ic_call_speaker_normal);
        // Only an outgoing call started with the MAKE_CALL action and a real rate posts the rate.
        // arg1 holds the rate times 1000 as an int, for example rate 0.025 gives arg1 25.
        if (rate != -1 && this.action != null && "com.prinono.callfree.MAKE_CALL".equals(this.action)) {
            Message message = new Message();
            message.what = 10;
            message.arg1 = MathUtils.multiply(rate, 1000.0).intValue();
            this.mHandler.sendMessage(message);
        }
        // Binding, the state receiver and EventBus are set up here and undone in onDestroy, so
        // each registration happens once per activity instance.
        bindCallService();
        registerStateReceiver();
        EventBus.getDefault().register(this);
        // request_dial_perm in the launching intent starts the dial permission flow at once.
        checkAnswerPermission(requestDialPerm);
        showAd();
    }

    @Override
    protected void onDestroy() {
        // Tears down in reverse of onCreate. Clearing the handler drops queued messages, and the
        // proximity lock is released only if still held, because release on an unheld non-counted
        // lock is not needed.
        EventBus.getDefault().unregister(this);
        unregisterStateReceiver();
        unbindCallService();
        this.mHandler.removeCallbacksAndMessages(null);
        if (this.serviceDialog != null) {
            try {
                // A dialog whose window is already gone can throw on dismiss; it is ignored
                // because the activity is ending anyway.
                this.serviceDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, " No need handle the exception, just dismiss it.");
            }
        }
        if (this.proximityWakeLock != null && this.proximityWakeLock.isHeld()) {
            this.proximityWakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance receives a new intent here instead of onCreate, so a fresh dial
        // permission request is still handled; the answering guard drops it if one is pending.
        if (intent != null) {
            boolean requestDialPerm = intent.getBooleanExtra("request_dial_perm", false);
            checkAnswerPermission(requestDialPerm);
        }
    }

    /**
     * numbers on the dial pad
     */
    public void onNumClick(View view) {
        switch (view.getId()) {
            case R.id.number_0:
            case R.id.number_1:
            case R.id.number_2:
            case R.id.number_3:
            case R.id.number_4:
            case R.id.number_5:
            case R.id.number_6:
            case R.id.number_7:
            case R.id.number_8:
            case R.id.number_9:
            case R.id.number_left_btn:
            case R.id.number_right_btn:
                // The button label is the tone sent, including the two side keys, for example "*"
                // or "#".
                String digit = ((Button) view).getText().toString();
                // The tone goes to the service before the digit is recorded, so the screen shows
                // it even when the service is not bound.
                sendDigit(digit);
                dialedDigits.append(digit);
                nameText.setText(dialedDigits.toString());
                if (isContactKnown) {
                    // The typed digits now occupy the name line, so the contact number line is
                    // hidden to avoid showing two numbers.
                    numberText.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.sensorManager != null) {
            if (this.proximitySensor != null) {
                // Stops proximity updates while the screen is not in front; onResume registers
                // again.
                this.sensorManager.unregisterListener(this);
            }
        }
        // A call still running moves to a floating window when the screen leaves the front. From
        // Android 6.0 this needs overlay permission; without it only the throttled tip is shown.
        if (!this.callEnded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    FloatingWindowManager.show(this, action, phoneNumber);
                } else {
                    showOverlayTip();
                }
            } else {
                FloatingWindowManager.show(this, action, phoneNumber);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Measured here, after setContentView has completed, so the button layouts exist to be
        // measured.
        this.measureContentHeight();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.sensorManager != null) {
            if (proximitySensor != null) {
                this.sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // Hides the floating window because this screen shows the call again; onPause shows it
        // once more if needed.
        FloatingWindowManager.hide();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            float[] values = event.values;
            // Any exception here, including a missing wake lock when initSensor failed, is
            // swallowed so sensor events never crash the call screen.
            if (values == null) {
                return;
            }
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // With maxRange 5.0, a reading of 0.0 counts as near and acquires the lock; a
                // reading of 5.0 counts as far and releases it.
                if (event.values[0] < this.maxRange) {
                    // Acquire only when not held, so repeated near readings do not stack
                    // acquisitions.
                    if (!this.proximityWakeLock.isHeld()) {
                        this.proximityWakeLock.acquire();
                    }
                } else {
                    if (this.proximityWakeLock.isHeld()) {
                        // Turning off reference counting lets this single release clear the lock
                        // whatever the earlier acquire count was.
                        this.proximityWakeLock.setReferenceCounted(false);
                        this.proximityWakeLock.release();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called from onCreate and onNewIntent; it does nothing unless the intent asked for the
     * permission, and it shares the answering guard with the answer button.
     */
    private void checkAnswerPermission(boolean requestDialPerm) {
        if (requestDialPerm) {
            if (answering) {
                return;
            }
            answering = true;
            // Uses the dial action but the answer dialog texts and the same request tag as the
            // answer button.
            DialPermissionAction answerAction = new DialPermissionAction(this);
            String title = this.getResources().getString(R.string.dialog_answer_call_perm_title);
            String des = this.getResources().getString(R.string.dialog_answer_call_perm_des);
            String grant = this.getResources().getString(R.string.dialog_answer_call_perm_grant);
            this.performCodeWithPermission(answerAction, title, des, grant, true,
                    "answer_call_request", UIConstant.CALL_PERMISSIONS);
        }
    }

    private void showAd() {
        // Registers a listener with the shared AdManager; nothing in this file removes it.
        AdManager.getInstance().addListener(new AdLoadListener(this));
    }

    final void bindCallService() {
        Intent intent = new Intent(this, CallManagerService.class);
        intent.setAction("com.prinono.callfree.BIND_SERVICE");
        // BIND_IMPORTANT is used without BIND_AUTO_CREATE, so this connection is delivered only
        // once the service is running.
        bindService(intent, serviceConnection, Context.BIND_IMPORTANT);
    }

    private void measureContentHeight() {
        // UNSPECIFIED specs measure each layout at its natural size, independent of the screen, so
        // hidden layouts still report a height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int speakerHeight = 0;
        if (this.hangUpSpeakerLayout != null) {
            this.hangUpSpeakerLayout.measure(widthSpec, heightSpec);
            speakerHeight = this.hangUpSpeakerLayout.getMeasuredHeight();
        }
        int answerHeight = 0;
        if (this.hangUpOrAnswerLayout != null) {
            this.hangUpOrAnswerLayout.measure(widthSpec, heightSpec);
            answerHeight = this.hangUpOrAnswerLayout.getMeasuredHeight();
        }
        // Height is the two dimens plus the taller of the two button layouts, whichever is visible
        // later. For example 144 and 45 px with layouts of 200 and 180 px gives 389 px.
        contentHeight = this.getResources().getDimensionPixelSize(R.dimen.dp_48) + this.getResources().getDimensionPixelSize(R.dimen.dp_15);
        contentHeight += (speakerHeight > answerHeight ? speakerHeight : answerHeight);
    }

    private boolean isKeyguardActive() {
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        }
        // The checks depend on the API level because isDeviceLocked exists only from 5.1 and
        // isKeyguardSecure and isKeyguardLocked only from 4.1. Any one true result counts as
        // active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return (keyguardManager.isKeyguardSecure() || keyguardManager.isDeviceLocked()
                    || keyguardManager.isKeyguardLocked() || keyguardManager.inKeyguardRestrictedInputMode());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return keyguardManager.isKeyguardSecure() || keyguardManager.isKeyguardLocked() || keyguardManager.inKeyguardRestrictedInputMode();
        }
        // Older systems only offer restricted-input mode as a lock test.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Launch call worker thread
     */
    final void startCallWorker() {
        // Runs the worker on a new plain thread, so the work happens off the main thread and
        // anything it does to views must be posted back.
        Thread thread = new Thread(new CallWorkerRunnable(this));
        thread.start();
    }

    /**
     * Hang the phone up
     */
    private void refuseCall() {
        EventLogger.log(CallFreeApplication.getInstance(), "action_dial_interface_refuse");
        if (callService != null) {
            try {
                // Errors from the remote service are only printed; the caller still finishes the
                // screen.
                callService.hangUp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * init sensor
     */
    private void initSensor() {
        try {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // Created here but acquired and released only by onSensorChanged, which turns the
            // proximity reading into lock state.
            proximityWakeLock = powerManager.newWakeLock(0x00000020, "MyPower");

            sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // maxRange stays 0 on devices with no proximity sensor, and no listener is registered
            // there.
            if (proximitySensor != null) {
                this.maxRange = proximitySensor.getMaximumRange();
            }
        } catch (Exception e) {
            Logger.e(TAG, "init sensor exception happens: " + e.getMessage());
        }
    }

    /**
     * update call state
     */
    final void updateCallState() {
        // Both the service and the number must be known, so this does nothing until the connection
        // is up and the intent carried a number.
        if (callService == null || phoneNumber == null) {
            return;
        }
        // Known contacts show the name with the formatted number below; unknown numbers show the
        // formatted number as the name and hide the second line.
        ContactInfo contactInfo = ContactInfo.lookup(phoneNumber, true);
        isContactKnown = contactInfo.isContact();
        if (isContactKnown) {
            displayName = contactInfo.getName();
            nameText.setText(displayName);
            numberText.setText(PhoneFormatter.format(phoneNumber));
        } else {
            displayName = PhoneFormatter.format(phoneNumber);
            nameText.setText(displayName);
            numberText.setVisibility(View.INVISIBLE);
        }

        try {
            // Each status sets which button layout and timer views are visible; a status outside
            // the four cases leaves the views as set above.
            int status = this.callService.getStatus();
            switch (status) {
                case 1001:
                    EventLogger.log(CallFreeApplication.getInstance(), "action_incoming_interface_display");
                    // This status shows the answer/reject layout with no timer or rate.
                    findViewById(R.id.call_time).setVisibility(View.INVISIBLE);
                    hangUpOrAnswerLayout.setVisibility(View.VISIBLE);
                    hangUpSpeakerLayout.setVisibility(View.GONE);
                    callTimeText.setText("");
                    callingRateLayout.setVisibility(View.INVISIBLE);
                    break;

                case 1002:
                    hangUpOrAnswerLayout.setVisibility(View.GONE);
                    hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.call_time).setVisibility(View.VISIBLE);
                    callTimeText.setText(getString(R.string.calling));
                    startCallTimeAnimation();
                    break;
                case 1003:
                    findViewById(R.id.call_time).setVisibility(View.VISIBLE);
                    // The stored call time seeds elapsedTime before message 0 is posted. With no
                    // log entry for the number, the layouts stay unchanged.
                    CallLog2 callLog = CallLogDao2.findByNumber(this, phoneNumber);
                    if (callLog != null) {
                        hangUpOrAnswerLayout.setVisibility(View.GONE);
                        hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                        this.elapsedTime = callLog.getTime();
                        this.mHandler.sendEmptyMessage(0);
                    }
                    callingRateLayout.setVisibility(View.INVISIBLE);
                    break;
                case 1004:
                    // The fourth status only posts message 1.
                    this.mHandler.sendEmptyMessage(1);
                    break;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-enables the keyguard
     */
    final void releaseKeyguard() {
        if (keyguardLock != null) {
            try {
                keyguardLock.reenableKeyguard();
                // Both references are cleared, so the next isKeyguardActive fetches a new manager
                // and a second release does nothing.
                keyguardLock = null;
                keyguardManager = null;
            } catch (SecurityException e) {
                Logger.e(TAG, "Cannot lock keyguard");
            }
        }
    }

    private void showOverlayTip() {
        // Shows at most one tip per interval. With the last tip at 10,000 ms and a 5 s interval, a
        // call at 13,000 ms returns; one at 15,001 ms shows the tip and moves the timestamp.
        if (System.currentTimeMillis() - lastOverlayTipTime
                > TimeUnit.SECONDS.toMillis(overlayTipIntervalSec)) {
            lastOverlayTipTime = System.currentTimeMillis();
        } else {
            return;
        }
        ToastUtil.showTip(this, new OverlayTipAction(this), R.string.permission_overlay_tip, 0, contentHeight);
    }

    private class CallStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            // getAction is compared directly, so every broadcast reaching this receiver must carry
            // one of the four actions registered below.
            if (action.equals("com.prinono.callfree.STATE_END_CALL")) {
                // callEnded is set before finish so the resulting onPause shows no floating
                // window; any floating window already shown is dismissed too.
                callEnded = true;
                releaseKeyguard();
                finish();
                FloatingWindowManager.dismiss(getApplicationContext());
            } else if (action.equals("com.prinono.callfree.STATE_PREPARED")) {
            } else if (action.equals("com.prinono.callfree.STATE_CONNECTING")) {
            } else if (action.equals("com.prinono.callfree.STATE_CONNECTED")) {
                // On connect, the logged call time for the number seeds elapsedTime and message 0
                // starts the timer, the same as the connected branch of updateCallState.
                CallLog2 callLog = CallLogDao2.findByNumber(CallingActivity.this, phoneNumber);
                if (callLog != null) {
                    CallingActivity.this.elapsedTime = callLog.getTime();
                    CallingActivity.this.mHandler.sendEmptyMessage(0);
                    findViewById(R.id.call_time).setVisibility(View.VISIBLE);
                    callingRateLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * register state receiver
     */
    final void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prinono.callfree.STATE_END_CALL");
        filter.addAction("com.prinono.callfree.STATE_PREPARED");
        filter.addAction("com.prinono.callfree.STATE_CONNECTING");
        filter.addAction("com.prinono.callfree.STATE_CONNECTED");
        // Registered in onCreate and unregistered in onDestroy, so broadcasts are handled even
        // while the screen is paused behind the floating window.
        registerReceiver(callStateReceiver, filter);
    }

    /**
     * release Wake Lock
     */
    final void releaseWakeLock() {
        try {
            // Only a held lock is released; the field is cleared so a second call does nothing.
            if (screenWakeLock != null && screenWakeLock.isHeld()) {
                screenWakeLock.release();
                screenWakeLock = null;
            }
        } catch (Exception e) {
            Logger.e(TAG, " Cannot release wake lock.");
        }
    }

    private void showServiceUnavailableDialog() {
        serviceDialog = DialogUtils.createMessageDialog(this, getString(R.string.service_not_available));
        // The dismiss listener decides what happens after the user closes the error.
        serviceDialog.setOnDismissListener(new ServiceDialogDismissListener(this));
        try {
            serviceDialog.show();
        } catch (IllegalArgumentException e) {
            // show fails when the activity window is already going away; the error is logged and
            // the dialog is not shown.
            Logger.e(TAG, " Cannot show the dialog caused of finishing.");
        } catch (WindowManager.BadTokenException e) {
            Logger.e(TAG, " Cannot show the dialog caused of finishing.");
        }
    }

    /**
     * show Dial pad
     */
    private void showDialpad() {
        if (nameText != null) {
            // Reopening the pad restores any digits typed earlier in this call in the name line;
            // with none, the display name is shown.
            if (!TextUtils.isEmpty(dialedDigits.toString())) {
                nameText.setText(dialedDigits.toString());
                if (isContactKnown) {
                    numberText.setVisibility(View.INVISIBLE);
                }
            } else {
                nameText.setText(this.displayName);
            }
            numberLayout.setVisibility(View.VISIBLE);
            digitalKeyboardBtn.setImageResource(R.drawable.ic_call_dial_pressed);
        }
    }

    private void unbindCallService() {
        try {
            // Throws IllegalArgumentException when the connection was never bound, which is caught
            // here.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "Make a protection for unregister call service.");
        }
    }

    /*
    * acquire wake Lock that turns the screen on for the given time
    */
    final void acquireWakeLock(int timeout) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, CallingActivity.class.getCanonicalName());
        // Not reference counted, so one releaseWakeLock call frees it however often it was
        // acquired. The timeout in milliseconds releases it on its own if nobody does.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(timeout);
        // Replaces any earlier stored lock; only the newest one can be released through
        // releaseWakeLock.
        screenWakeLock = wakeLock;
    }

    /**
     * set speaker on or off
     */
    private void setSpeaker(boolean on) {
        if (callService != null) {
            try {
                callService.setSpeakerOn(on);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * start make call
     */
    final void makeCall(String action, String number) {
        if (callService != null) {
            try {
                // A false result means the service could not place the call and the user gets the
                // unavailable dialog; true switches to the outgoing layout only if the service
                // already reports status 1002.
                boolean result = callService.makeCall(action, number);
                EventLogger.log(this, "tf_make_call_" + result);
                if (!result) {
                    showServiceUnavailableDialog();
                } else {
                    if (this.callService.getStatus() == 1002) {
                        hangUpOrAnswerLayout.setVisibility(View.GONE);
                        hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                        callTimeText.setText(getString(R.string.calling));
                        startCallTimeAnimation();
                        // The success event name depends on the account type: "buy", "verify", or
                        // anything else, including null, counts as anonymous.
                        String buyType = AppUtils.getAccountType(this);
                        if (TextUtils.equals(buyType, "buy")) {
                            EventLogger.log(this, "use_tf_make_call_success");
                        } else if (TextUtils.equals(buyType, "verify")) {
                            EventLogger.log(this, "use_verify_make_call_success");
                        } else {
                            EventLogger.log(this, "use_anon_make_call_success");
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    final void answerCall() {
        EventLogger.log(CallFreeApplication.getInstance(), "action_dial_interface_allow");
        if (callService != null) {
            try {
                // A failed answer shows the same service dialog as a failed outgoing call.
                boolean result = callService.answerCall();
                EventLogger.log(this, "tf_answer_call_" + result);
                if (!result) {
                    showServiceUnavailableDialog();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void startCallTimeAnimation() {
        // Fades the call-time text from full to 30% opacity over 1.5 s; the listener on the same
        // animation decides what follows each run.
        blinkAnimation = new AlphaAnimation(1.0f, 0.3f);
        blinkAnimation.setDuration(1500);
        callTimeText.startAnimation(blinkAnimation);
        blinkAnimation.setAnimationListener(new CallTimeAnimationListener(this));
    }

    /**
     * send digit out
     */
    private void sendDigit(String digit) {
        if (callService != null) {
            try {
                // Sends the digit as a DTMF tone through the call service; with no service the
                // digit is only shown on screen.
                callService.sendDtmf(digit);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}

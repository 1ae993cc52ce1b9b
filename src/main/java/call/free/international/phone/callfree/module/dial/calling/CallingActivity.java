/*
 * Drives the full-screen call screen for both outgoing and incoming calls that a bound
 * call-manager service carries. onCreate reads the intent's action, number, rate and permission
 * flag, queues wake-up and keyguard work on the main-thread handler, binds the service and
 * registers a broadcast receiver. Once the service connects, initializeUI reads its status to pick
 * which button row to show and, for outgoing calls, places the call through the handler. The
 * handler, the receiver and the click handlers share fields such as callService, callStartTime,
 * hungUp and the animation objects. onDestroy undoes the EventBus, receiver, service and observer
 * registrations made in onCreate.
 */
package call.free.international.phone.callfree.module.dial.calling;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;


import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.OnReturnAppEvent;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.overlay.OverlayReminderActivity;
import call.free.international.phone.callfree.module.overlay.ReturnService;
import call.free.international.phone.callfree.module.twilio.CallManagerService;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.FormatUtils;
import call.free.international.phone.callfree.tools.LogUtils;
import call.free.international.phone.callfree.tools.dao.data.CallLogItem;

import app.calllog.CallLogDao;
import app.messaging.Contact;
import app.util.image.PhoneNumberHelper;
import callmanager.CallManagerService2;
import constants.PermissionConstants;
import analytics.Analytics;
import callstate.CallAnalytics;
import permission.PermissionUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own click and sensor listener, so every button wired in onCreate routes into
 * onClick and proximity readings route into onSensorChanged.
 */
public class CallingActivity extends PermissionActivity implements View.OnClickListener, SensorEventListener {
    private final static String TAG = CallingActivity.class.getSimpleName();

    private LinearLayout hangUpOrAnswerLayout;
    private RelativeLayout hangUpSpeakerLayout;
    private ImageView receiverRejectButton;
    private ImageView hangUpButton;
    private ImageView speakerButton;
    private ImageView answerButton;
    private ImageView shrinkImage;
    private ImageView digitalKeyboardButton;
    private TextView callingNumHint;
    private View callingNumLayout;
    private View numberLayout;
    private TextView nameText;
    private TextView numberText;
    private TextView callTimeText;
    private View callingRateLayout;
    private View redPoint;
    private View shrinkLayout;

    /**
     * Holds whichever half of the fading "calling" text is running at the moment;
     * startBlinkAnimation replaces it at every half-cycle, and handler message 0 cancels it.
     */
    private AlphaAnimation blinkAnimation;
    /**
     * Created only by startRotateAnimation, which runs only when overlay permission is missing, so
     * every use checks it for null first.
     */
    private AnimatorSet shrinkAnimator;

    /**
     * Collects keypad presses for the whole life of the activity and is never cleared, so
     * reopening the dialpad shows the digits typed earlier.
     */
    private StringBuilder dialedNumber = new StringBuilder();
    private boolean speakerOn;
    /**
     * Either the contact's name or the formatted number; hasName records which, because only a
     * named contact has a separate number line that must be hidden while typed digits are shown.
     */
    private String displayedName;
    private boolean hasName;

    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    private PowerManager.WakeLock wakeLock;
    private BitmapDrawable backgroundDrawable;
    private Dialog errorDialog;
    /**
     * Set on every path that ends or abandons the call; onStop reads it to decide whether the
     * screen was left while a call may still be running.
     */
    private boolean hungUp;
    /**
     * -1 marks that the intent carried no rate; onCreate posts handler message 10 only when the
     * value differs from it.
     */
    private double rate = -1;
    /**
     * Milliseconds since the epoch, taken from the call log's start time; handler message 0
     * subtracts it from the current time to get the elapsed duration.
     */
    private long callStartTime;
    String action = "";
    String phoneNumber = "";
    /**
     * Guards against starting a second answer-permission request while one is pending; only the
     * hasPermission and noPermission callbacks clear it.
     */
    private boolean answering;

    /**
     * The lock also turns the screen on when acquired; because it is not reference counted, one
     * release frees it however many times it was acquired. Message 4 from onCreate is the only
     * caller shown.
     */
    private void acquireTimedWakeLock(int time) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock tempWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getCanonicalName());
        tempWakeLock.setReferenceCounted(false);
        tempWakeLock.acquire(time);
        wakeLock = tempWakeLock;
    }

    /**
     * The outcome depends only on the service's isConnected answer: false shows the unavailable
     * dialog, whose dismissal ends the screen. With no service bound nothing happens, and a
     * RemoteException is only printed.
     */
    private void answerCall() {
        Analytics.logEvent("action_dial_interface_allow");
        if (callService != null) {
            try {
                boolean result = callService.isConnected();
                Analytics.logEvent("tf_answer_call_" + result);
                if (!result) {
                    showServiceUnavailable();
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * bindService returns right away and the result is only logged; callService is set later in
     * onServiceConnected, which is why every method that uses it checks for null first.
     */
    private void bindCallService() {
        Intent intent = new Intent(this, CallManagerService.class);
        intent.setAction("com.prinono.callfree.BIND_SERVICE");
        boolean bindResult = bindService(intent, callServiceConnection, Context.BIND_IMPORTANT);
        LogUtils.logWarning("->" + TAG,"bindService@696 -->  "+bindResult);
    }

    /**
     * Measuring with UNSPECIFIED specs makes each row report its natural height whatever its
     * parent allows. The result is 48dp plus 15dp in pixels plus the taller row; for example, at a
     * density of 2 that is 96 + 30, and rows of 200 and 180 px give 326.
     */
    private void computeContentHeight() {
        final int wDesc = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int hDesc = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int layoutOne = 0;
        if (null != hangUpSpeakerLayout) {
            hangUpSpeakerLayout.measure(wDesc, hDesc);
            layoutOne = hangUpSpeakerLayout.getMeasuredHeight();
        }
        int layoutTwo = 0;
        if (null != hangUpOrAnswerLayout) {
            hangUpOrAnswerLayout.measure(wDesc, hDesc);
            layoutTwo = hangUpOrAnswerLayout.getMeasuredHeight();
        }
        contentHeight = getResources().getDimensionPixelSize(R.dimen.dp_48) + getResources().getDimensionPixelSize(R.dimen.dp_15);
        contentHeight += layoutOne > layoutTwo ? layoutOne : layoutTwo;
    }

    /**
     * Fetches and caches keyguardManager as a side effect, which unlockKeyguard relies on before
     * it creates a lock. The check is true if any test passes, including a secure lock being set
     * up while the device is unlocked; API 22 and later also consult isDeviceLocked.
     */
    private boolean isScreenLocked() {
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        }
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            return keyguardManager.isKeyguardSecure() || keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked() || keyguardManager.inKeyguardRestrictedInputMode();
        } else {
            return keyguardManager.isKeyguardSecure() || keyguardManager.isKeyguardLocked() || keyguardManager.inKeyguardRestrictedInputMode();
        }
    }

    /**
     * Null until the service connects and again after it disconnects, so calls through it are
     * skipped in those windows.
     */
    private CallManagerService2 callService;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the activity, the main thread. Message 0 ticks the timer, 1 places the outgoing call, 3
     * unlocks the keyguard, 4 takes the wake lock, 7 sets the background and 10 shows the rate.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Shadows the field of the same name; only case 10 uses it, to hold the count from
            // computeCallTime.
            int rate = 0;
            switch (msg.what) {
                case 0:
                    // refresh the elapsed call time every second
                    long callTime0 = System.currentTimeMillis() - callStartTime;
                    String convertTime = FormatUtils.formatDuration(callTime0);
                    LogUtils.logWarning("->" + TAG, "handleMessage@172 --> callTime0--->" + convertTime);
                    callTimeText.setText(convertTime);
                    // Runs on every tick, not only the first one.
                    if (blinkAnimation != null) {
                        blinkAnimation.cancel();
                        blinkAnimation.setAnimationListener(null);
                    }
                    // Reschedules itself every 1000 ms, so once started the timer keeps ticking
                    // until onDestroy clears the handler's queue.
                    handler.sendEmptyMessageDelayed(0, 1000);
                    break;

                case 1:
                    // Only an outgoing-call intent places a call here. An empty caller ID leaves
                    // nothing to call from, so the screen is marked hung up and closed without
                    // dialing.
                    if ("com.prinono.callfree.MAKE_CALL".equals(action)) {
                        String callerID = User.getInstance().getCallerID();
                        if (!TextUtils.isEmpty(callerID)) {
                            callingNumLayout.setVisibility(View.VISIBLE);
                            callingNumHint.setText(callerID);
                            makeCall(callerID, phoneNumber);
                        } else {
                            hungUp = true;
                            finish();
                        }
                    }
                    break;

                case 3:
                    // Messages 4 and 3 are queued in that order by onCreate, so the screen is
                    // woken before the keyguard is dismissed, and both run after onCreate returns.
                    unlockKeyguard();
                    break;
                case 4:
                    acquireTimedWakeLock(-1);
                    break;

                case 7:
                    if (backgroundDrawable != null) {
                        findViewById(R.id.activity_calling_container).setBackground(backgroundDrawable);
                    }
                    break;

                case 10:
                    // arg1 carries the rate times 1000 as an int, because Message.arg1 holds only
                    // ints; a rate of 0.025 arrives as 25 and is divided back to 0.025 for
                    // display.
                    int rateResult = msg.arg1;
                    rate = User.getInstance().computeCallTime(rateResult);

                    // A result of zero or less leaves the rate panel hidden, as onCreate set it.
                    if (rate > 0) {

                        TextView rateContent = (TextView) callingRateLayout.findViewById(R.id.calling_rate_content);
                        TextView durationContent = (TextView) callingRateLayout.findViewById(R.id.calling_duration_content);
                        rateContent.setText(CallingActivity.this.getString(R.string.calling_rate_content, CommonTools.formatCentsValue(CallingActivity.this, ((double) rateResult / 1000), true)));
                        durationContent.setText(CallingActivity.this.getString(R.string.calling_duration_content, String.valueOf(rate)));
                        callingRateLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };
    private int contentHeight = 0;
    long startTime = -1;
    int limit = 5;
    /**
     * One instance is kept so that unregisterCallStateReceiver removes the same object that was
     * registered.
     */
    CallStateReceiver callStateReceiver = new CallStateReceiver();

    /**
     * Creates the screen-off wake lock before looking up the sensor. Any exception is swallowed
     * and leaves the later fields null, which onResume and onPause check before registering the
     * listener.
     */
    private void initSensor() {
        try {
            //获取系统服务（POWER_SERVICE）,返回一个PowerManager对象

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");

            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);//获取传感器管理服务

            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);//距离

            if (proximitySensor != null) {

                // Proximity sensors that only tell near from far report their maximum range for
                // far and a smaller value for near, so onSensorChanged treats any reading below
                // this value as near.
                proximityMaxRange = proximitySensor.getMaximumRange();

            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs from onServiceConnected, so it runs again each time the service reconnects, and does
     * nothing unless the service and number are both set. The contact lookup chooses between the
     * name layout and the number-only layout; the service status then picks the button row.
     */
    private void initializeUI() {
        if (callService != null && phoneNumber != null) {
            Contact contact = Contact.get(phoneNumber, true);
            if (contact.existsInDatabase()) {
                hasName = true;
                displayedName = contact.getName();
                nameText.setText(displayedName);
                numberText.setText(PhoneNumberHelper.formatForDisplay(phoneNumber));
            } else {
                hasName = false;
                displayedName = PhoneNumberHelper.formatForDisplay(phoneNumber);
                nameText.setText(displayedName);
                numberText.setVisibility(View.INVISIBLE);
            }
            try {
                int status = callService.getStatus();
                // Status 1004 defers dialing to handler message 1; status 1001 shows the
                // answer/reject row and hides the timer and rate.
                if (status == 1004) {
                    handler.sendEmptyMessage(1);
                } else if (status == 1001) {
                    Analytics.logEvent("action_incoming_interface_display");
                    findViewById(R.id.call_time).setVisibility(View.INVISIBLE);
                    hangUpOrAnswerLayout.setVisibility(View.VISIBLE);
                    hangUpSpeakerLayout.setVisibility(View.GONE);
                    callTimeText.setText("");
                    callingRateLayout.setVisibility(View.INVISIBLE);
                } else if (status == 1003) {
                    findViewById(R.id.call_time).setVisibility(View.VISIBLE);
                    // Taking the start time from the call log lets a reopened screen resume the
                    // elapsed time instead of counting from zero; with no log entry the rows and
                    // the timer stay as they were.
                    CallLogItem callLogItem = CallLogDao.getCallLogByNumber(CallingActivity.this, phoneNumber);
                    LogUtils.logWarning("->" + TAG,"initializeUI@810 --> callLogItem-->"+callLogItem);
                    if (callLogItem != null) {
                        hangUpOrAnswerLayout.setVisibility(View.GONE);
                        hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                        callStartTime = callLogItem.getDateStart();
                        handler.sendEmptyMessage(0);
                    }
                    callingRateLayout.setVisibility(View.INVISIBLE);
                } else if (status == 1002) {
                    // Status 1002 shows the hang-up row and blinks the "calling" text until the
                    // timer's first tick cancels it.
                    hangUpOrAnswerLayout.setVisibility(View.GONE);
                    hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.call_time).setVisibility(View.VISIBLE);
                    callTimeText.setText(getString(R.string.calling));
                    startBlinkAnimation();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only when unlockKeyguard created a lock. Clearing both fields makes later calls do
     * nothing and makes the next isScreenLocked fetch a fresh manager; if re-enabling throws, both
     * fields are kept.
     */
    private void restoreKeyguard() {
        if (keyguardLock != null) {
            try {
                keyguardLock.reenableKeyguard();
                keyguardLock = null;
                keyguardManager = null;
            } catch (SecurityException e) {
                Log.w(TAG, "Cannot lock keyguard");
            }
        }
    }

    /**
     * The phoneNumber parameter shadows the field. A false matchesNumber answer shows the
     * unavailable dialog; a true one switches the screen to the calling layout only if the service
     * status is 1002, and then logs success under the call type.
     */
    private void makeCall(String callerID, String phoneNumber) {
        if (callService != null) {
            try {
                boolean result = callService.matchesNumber(callerID, phoneNumber);
                LogUtils.logInfo("BHF", " show makeCall  result= " + result);
                Analytics.logEvent("tf_make_call_" + result);
                if (!result) {
                    Analytics.logEvent("tf_make_call_false");
                    showServiceUnavailable();
                } else {
                    Analytics.logEvent("tf_make_call_true");
                    int callStatus = callService.getStatus();
                    if (callStatus == 1002) {
                        showOverlayGuide(this);
                        hangUpOrAnswerLayout.setVisibility(View.GONE);
                        hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                        callTimeText.setText(getString(R.string.calling));
                        startBlinkAnimation();

                        // A type of "buy" or "verify" gets its own event; any other value, null
                        // included, counts as the third kind.
                        String type = CommonTools.getCallType();
                        if (TextUtils.equals(type, "buy")) {
                            Analytics.logEvent("use_tf_make_call_success");
                        } else if (TextUtils.equals(type, "verify")) {
                            Analytics.logEvent("use_verify_make_call_success");
                        } else {
                            Analytics.logEvent("use_anon_make_call_success");
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks only when the intent's flag was set and no request is already pending. Unlike the
     * answer button, a granted permission here just clears the pending flag and does not answer.
     * onCreate and onNewIntent call it.
     */
    private void requestAnswerPermission(final boolean forceCheck) {
        if (!forceCheck) return;
        if (answering) return;
        answering = true;
        PermissionCallback temp = new PermissionCallback() {
            @Override
            public void hasPermission() {
                answering = false;
            }

            @Override
            public void noPermission() {
                answering = false;
                Analytics.logEvent("answer_call_no");
            }

            @Override
            public void allowPermission() {
                Analytics.logEvent("answer_call_allow");

            }
        };
        String permissionTitle = getResources().getString(R.string.dialog_answer_call_perm_title);
        String permissionDesc = getResources().getString(R.string.dialog_answer_call_perm_des);
        String grant = getResources().getString(R.string.dialog_answer_call_perm_grant);
        String requestTag = "answer_call_request";
        int sdkInt = Build.VERSION.SDK_INT;
        performCodeWithPermission(temp, permissionTitle, permissionDesc, grant, true, requestTag, PermissionConstants.ANSWER_CALL_PERMISSIONS);
    }

    /**
     * Called from onResume, so returning from the overlay settings screen with permission granted
     * hides the dot and stops the wobble.
     */
    public void updateRedPoint() {

        boolean hasOverlayPermission = PermissionUtils.hasOverlayPermission(CallingActivity.this);
        redPoint = findViewById(R.id.red_point);
        if (hasOverlayPermission) {
            redPoint.setVisibility(View.GONE);
            if (null != shrinkAnimator) {
                shrinkAnimator.cancel();
            }
        } else {
            redPoint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so state broadcasts still arrive while the
     * activity is stopped.
     */
    private void registerCallStateReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.prinono.callfree.STATE_END_CALL");
        filter.addAction("com.prinono.callfree.STATE_PREPARED");
        filter.addAction("com.prinono.callfree.STATE_CONNECTING");
        filter.addAction("com.prinono.callfree.STATE_CONNECTED");
        // The receiver is not exported, so only broadcasts sent from inside this app reach it.
        // androidx.core here (1.5) has no ContextCompat.registerReceiver with flags: the platform
        // call takes the flag from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(callStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callStateReceiver, filter);
        }
    }

    /**
     * Releases only a lock that is still held; after a timed lock has expired, isHeld is false and
     * the field keeps the old object.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            Log.w(TAG, " Cannot release wake lock.");
        }
    }

    /**
     * Without overlay permission, starts ReturnService, opens the system overlay settings, then
     * launches the reminder screen over them; with permission it does nothing.
     */
    private void requestOverlayPermission(Activity activity) {
        boolean hasOverlayPermission = PermissionUtils.hasOverlayPermission(activity);
        if (!hasOverlayPermission) {
            ReturnService.start(activity);
            PermissionUtils.openOverlaySettings(activity);
            OverlayReminderActivity.launch(activity);
        }
    }

    private void setSpeaker(boolean openSpeaker) {
        if (callService != null) {
            try {
                callService.setAutoAnswer(openSpeaker);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismissing the dialog in any way ends the screen, and hungUp is set first so that onStop
     * does not treat the call as still running. show is wrapped because the activity may already
     * be finishing.
     */
    private void showServiceUnavailable() {
        errorDialog = DialogUtils.showTipsDialog(CallingActivity.this, getString(R.string.service_not_available));
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hungUp = true;
                finish();
            }
        });
        try {
            errorDialog.show();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, " Cannot show the dialog caused of finishing.");
        }
    }

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private float proximityMaxRange;
    private PowerManager.WakeLock proximityWakeLock = null;

    /**
     * onServiceConnected wraps the binder in the service's interface before building the UI; a
     * disconnect only nulls the reference and leaves the screen as it is.
     */
    private final ServiceConnection callServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            callService = CallManagerService2.CallManagerStub.asInterface(service);
            initializeUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            callService = null;
        }
    };

    private void sendDtmfTone(String tone) {
        if (callService != null) {
            try {
                callService.isNumberBlocked(tone);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void rejectCall() {
        Analytics.logEvent("action_dial_interface_refuse");
        if (callService != null) {
            try {
                callService.isRinging();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private int retryCount = 0;

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * case is only logged.
     */
    private void unregisterCallStateReceiver() {
        try {
            unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Make a protection for register broadcast intent receiver.");
        }
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound; that case is
     * only logged.
     */
    private void unbindCallService() {
        try {
            unbindService(callServiceConnection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Make a protection for unregister call service.");
        }
    }

    /**
     * isScreenLocked must run first because it fills keyguardManager. If disableKeyguard throws,
     * keyguardLock stays set, and restoreKeyguard later calls reenableKeyguard on it.
     */
    private void unlockKeyguard() {
        if (isScreenLocked()) {
            keyguardLock = keyguardManager.newKeyguardLock(getClass().getCanonicalName());
            try {
                keyguardLock.disableKeyguard();
            } catch (SecurityException e) {
                Log.w(TAG, "Cannot unlock keyguard");
            }
        }
    }

    /**
     * The observer only sets hungUp and leaves the screen open; unregisterDisconnectObserver
     * removes it by the same key.
     */
    public void registerDisconnectObserver() {
        EventMessenger.observe(new GeneralLetter("messenger_dial_disconnected", this) {
            @Override
            public void onReceived(ValueBox value) {
                hungUp = true;
            }
        });
    }

    public void unregisterDisconnectObserver() {
        EventMessenger.getInstance().remove("messenger_dial_disconnected");
    }

    /**
     * Fades the call-time text from full opacity to 0.3 over 1500 ms, then back over 1500 ms, and
     * calls itself again, giving an endless 3000 ms cycle. Each half is stored in blinkAnimation
     * so the timer can cancel it.
     */
    public void startBlinkAnimation() {
        blinkAnimation = new AlphaAnimation(1, 0.3f);
        blinkAnimation.setDuration(1500);
        callTimeText.startAnimation(blinkAnimation);
        blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                blinkAnimation = new AlphaAnimation(0.3f, 1);
                blinkAnimation.setDuration(1500);
                callTimeText.startAnimation(blinkAnimation);
                blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startBlinkAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Without overlay permission, back does not leave the screen but sends the user to grant the
     * permission. With it the screen finishes while hungUp stays false, so onStop reports the call
     * as still running.
     */
    @Override
    public void onBackPressed() {
        Analytics.logEvent("action_calling_back");
        if (!PermissionUtils.hasOverlayPermission(this)) {
            requestOverlayPermission(CallingActivity.this);
            Analytics.logEvent("action_calling_back_pop");
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // hungUp is set before finish so that onStop, which follows, does not report a live
            // call.
            case R.id.hang_up:
                //hang up speaker layout
                rejectCall();
                releaseWakeLock();
                restoreKeyguard();
                hungUp = true;
                finish();
                break;

            case R.id.speaker:
                speakerOn = !speakerOn;
                if (speakerOn) {
                    speakerButton.setImageResource(R.mipmap.ic_call_speaker_pressed);
                } else {
                    speakerButton.setImageResource(R.mipmap.ic_call_speaker_normal);
                }
                setSpeaker(speakerOn);
                break;
            case R.id.digital_keyboard:
                // While the keypad is shown the name line holds typed digits, so hiding it puts
                // the saved name back and shows the number line again for contacts.
                if (numberLayout.getVisibility() == View.VISIBLE) {
                    numberLayout.setVisibility(View.INVISIBLE);
                    nameText.setText(displayedName);
                    if (hasName) {
                        numberText.setVisibility(View.VISIBLE);
                    }
                    digitalKeyboardButton.setImageResource(R.mipmap.ic_call_dial_normal);
                } else {
                    showDialpad();
                }
                break;
            //hang up or answer layout
            case R.id.answer: {
                // Shares the answering guard with requestAnswerPermission, so a tap while a
                // request is pending is ignored.
                if (answering) {
                    break;
                }
                answering = true;
                PermissionCallback answerCallback = new PermissionCallback() {
                    @Override
                    public void allowPermission() {
                        Analytics.logEvent("answer_call_allow");
                    }

                    // The only path that calls answerCall; the hang-up row is shown even when
                    // answerCall then brings up the unavailable dialog.
                    @Override
                    public void hasPermission() {
                        answering = false;
                        answerCall();
                        hangUpOrAnswerLayout.setVisibility(View.GONE);
                        hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void noPermission() {
                        answering = false;
                        Analytics.logEvent("answer_call_no");
                    }
                };
                String answerTitle = getResources().getString(R.string.dialog_answer_call_perm_title);
                String answerDesc = getResources().getString(R.string.dialog_answer_call_perm_des);
                String answerGrant = getResources().getString(R.string.dialog_answer_call_perm_grant);
                int sdkInt = Build.VERSION.SDK_INT;
                performCodeWithPermission(answerCallback, answerTitle, answerDesc, answerGrant, true, "answer_call_request", PermissionConstants.ANSWER_CALL_PERMISSIONS);
                break;
            }
            case R.id.receiver_reject:
                // The service is only queried so its answer can be logged; the teardown below runs
                // whether or not it is bound.
                if (callService != null) {
                    try {
                        boolean inCall = callService.isInCall();
                        Analytics.logEvent("tf_reject_call_" + inCall);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                releaseWakeLock();
                restoreKeyguard();
                hungUp = true;
                finish();
                break;
            case R.id.get_credit_tv:
                boolean hasPermission = PermissionUtils.hasOverlayPermission(this);
                if (!hasPermission) {
                    requestOverlayPermission(this);
                } else {
                    // With overlay permission, posts a jump request to the app's messenger and
                    // closes the screen; without it, only the permission request happens.
                    EventMessenger.post("messenger_jump", ValueBox.of(3));
                    finish();
                }

                break;
            case R.id.shrink_img:
                Analytics.logEvent("action_calling_shrink");
                // With permission the screen is closed, and hungUp stays false, so onStop reports
                // it as left during a call.
                if (!PermissionUtils.hasOverlayPermission(this)) {
                    requestOverlayPermission(this);
                    Analytics.logEvent("floating_window_no");
                } else {
                    Analytics.logEvent("floating_window_allow");
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before any message is queued or the service bound, because the
        // handler and initializeUI use them.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calling_activity_layout);
        initSensor();
        shrinkImage = findViewById(R.id.shrink_img);
        shrinkImage.setOnClickListener(this);
        hangUpOrAnswerLayout = (LinearLayout) findViewById(R.id.hang_up_or_answer_layout);
        receiverRejectButton = (ImageView) findViewById(R.id.receiver_reject);
        receiverRejectButton.setOnClickListener(this);
        answerButton = (ImageView) findViewById(R.id.answer);
        answerButton.setOnClickListener(this);

        hangUpSpeakerLayout = (RelativeLayout) findViewById(R.id.hang_up_speaker_layout);
        digitalKeyboardButton = (ImageView) findViewById(R.id.digital_keyboard);
        hangUpButton = (ImageView) findViewById(R.id.hang_up);
        hangUpButton.setOnClickListener(this);
        speakerButton = (ImageView) findViewById(R.id.speaker);
        speakerButton.setOnClickListener(this);

        nameText = (TextView) findViewById(R.id.name);
        numberText = (TextView) findViewById(R.id.number);
        callTimeText = (TextView) findViewById(R.id.call_time);
        callingNumHint = (TextView) findViewById(R.id.calling_num_hint);
        callingNumLayout = findViewById(R.id.calling_num_layout);
        numberLayout = findViewById(R.id.layout_number);
        digitalKeyboardButton.setOnClickListener(this);
        findViewById(R.id.get_credit_tv).setOnClickListener(this);

        callingRateLayout = findViewById(R.id.calling_rate_layout);
        callingRateLayout.setVisibility(View.INVISIBLE);

        boolean requestDialPermission = false;
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            phoneNumber = intent.getStringExtra("number");
            rate = intent.getDoubleExtra("rate", -1);
            requestDialPermission = intent.getBooleanExtra("request_dial_perm", false);
        }

        // Both messages are handled only after onCreate returns, in the order 4 then 3.
        handler.sendEmptyMessage(4);
        handler.sendEmptyMessage(3);
        receiverRejectButton.setImageResource(R.mipmap.ic_call_hangup);
        answerButton.setImageResource(R.mipmap.ic_call_connect);
        digitalKeyboardButton.setImageResource(R.mipmap.ic_call_dial_normal);
        hangUpButton.setImageResource(R.mipmap.ic_call_hangup);
        speakerButton.setImageResource(R.mipmap.ic_call_speaker_normal);

        // The rate panel is filled only for outgoing calls whose intent carried a rate.
        if (rate != -1 && !TextUtils.isEmpty(action) && "com.prinono.callfree.MAKE_CALL".equals(action)) {
            Message msg = new Message();
            msg.what = 10;
            // The result is truncated: a rate of 0.0125 gives 12.5, which is stored as 12.
            msg.arg1 = CommonTools.multiplyDoubles(rate, 1000).intValue();
            handler.sendMessage(msg);
        }
        bindCallService();
        registerCallStateReceiver();

        requestAnswerPermission(requestDialPermission);

        registerDisconnectObserver();

        boolean hasOverlayPermission = PermissionUtils.hasOverlayPermission(CallingActivity.this);
        redPoint = findViewById(R.id.red_point);

        this.shrinkLayout = findViewById(R.id.shrink_layout);
        // Missing overlay permission makes the shrink button wobble and shows the red dot;
        // onResume updates the dot again later.
        if (!hasOverlayPermission) {
            startRotateAnimation(shrinkLayout);
            redPoint.setVisibility(View.VISIBLE);

        } else {
            redPoint.setVisibility(View.GONE);
            if (null != shrinkAnimator) {
                shrinkAnimator.cancel();
            }
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Each registration from onCreate is undone here; clearing the handler's queue stops the
        // self-rescheduling timer and any pending messages.
        EventBus.getDefault().unregister(this);
        if (null != shrinkAnimator) {
            shrinkAnimator.cancel();
        }
        unregisterCallStateReceiver();
        unbindCallService();
        handler.removeCallbacksAndMessages(null);
        if (errorDialog != null) {
            try {
                errorDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, " No need handle the exception, just dismiss it.");
            }
        }
        // The proximity lock can still be held here because onPause unregisters the sensor without
        // releasing it.
        if (null != proximityWakeLock && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        unregisterDisconnectObserver();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the permission flag of the new intent is read; its action and number are ignored,
        // so the current call stays on screen.
        super.onNewIntent(intent);
        if (intent != null) {
            boolean needPermission = intent.getBooleanExtra("request_dial_perm", false);
            requestAnswerPermission(needPermission);
        }
    }

    /**
     * Button ids outside the listed set return without effect. The button's own text is passed to
     * sendDtmfTone, appended to the typed digits and shown on the name line.
     */
    public void onNumClick(View view) {
        String currentText = "";
        switch (view.getId()) {
            case R.id.number_0:
            case R.id.number_left_btn:
            case R.id.number_right_btn:
            case R.id.number_1:
            case R.id.number_2:
            case R.id.number_3:
            case R.id.number_4:
            case R.id.number_5:
            case R.id.number_6:
            case R.id.number_7:
            case R.id.number_8:
            case R.id.number_9:
                Button textView = (Button) view;
                currentText = textView.getText().toString();
                break;
            default:
                return;
        }
        sendDtmfTone(currentText);
        dialedNumber.append(currentText);
        nameText.setText(dialedNumber.toString());
        if (hasName) {
            numberText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the sensor here means no proximity readings arrive while the screen is in the
        // background.
        if (sensorManager != null && proximitySensor != null) {

            sensorManager.unregisterListener(this);//注销传感器监听

        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has inflated the layout, so both button rows exist when they are
        // measured.
        computeContentHeight();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the red dot, because overlay permission may have changed while the screen was
        // in the background.
        updateRedPoint();
        if (sensorManager != null && proximitySensor != null) {

            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);//监听传感器

        }
        CallAnalytics.onCallScreenResumed();
    }

    /**
     * Runs on the main thread. Every running task whose top activity belongs to this app is moved
     * to the front; any exception, such as lacking permission to reorder tasks, is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReturnAppEvent(OnReturnAppEvent event) {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (int i = 0; i < runningTaskInfos.size(); i++) {
                if (runningTaskInfos.get(i).topActivity
                        .getPackageName().equals(
                                this.getPackageName())) {

                    activityManager.moveTaskToFront(runningTaskInfos.get(i).id, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With a maximum range of 5.0, a reading of 0.0 counts as near and takes the screen-off lock,
     * so the display turns off; a reading of 5.0 counts as far and releases it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        try {

            if (event.values != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

                if (event.values[0] < proximityMaxRange) {//贴近手机

                    if (!proximityWakeLock.isHeld()) {

                        proximityWakeLock.acquire();

                    }

                } else {//远离手机

                    if (proximityWakeLock.isHeld()) {
                        // Turning off reference counting before release lets one release free the
                        // lock however many times it was acquired.
                        proximityWakeLock.setReferenceCounted(false);
                        proximityWakeLock.release();
                    }
                }

            }
        } catch (Exception e) {

        }

    }

    /**
     * Runs only when the screen is left without the call ending. From API 23 on, it reports the
     * stop only if overlay permission exists and otherwise asks for it; older versions always
     * report.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!hungUp) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionUtils.hasOverlayPermission(this)) {

                    CallAnalytics.onCallScreenStopped(this, action, phoneNumber);
                } else {

                    requestOverlayPermission(CallingActivity.this);
                }
            } else {

                CallAnalytics.onCallScreenStopped(this, action, phoneNumber);

            }
        }
    }


    /**
     * Shows the typed digits if there are any, otherwise the saved name, then reveals the keypad
     * and switches the button to its pressed icon.
     */
    private void showDialpad() {
        if (nameText != null) {
            if (!TextUtils.isEmpty(dialedNumber.toString())) {
                nameText.setText(dialedNumber.toString());
                if (hasName) {
                    numberText.setVisibility(View.INVISIBLE);
                }
            } else {
                nameText.setText(displayedName);
            }
            numberLayout.setVisibility(View.VISIBLE);
            digitalKeyboardButton.setImageResource(R.mipmap.ic_call_dial_pressed);
        }
    }

    /**
     * Shows the guide only while the preference is still at its default of true and overlay
     * permission is missing; tapping the guide hides it and stores false, so it is not shown
     * again. makeCall calls this after a successful call at status 1002.
     */
    private void showOverlayGuide(Context context) {

        if (AppPrefs.getInstance().getBoolean("pref_calling_overlay_guide_show", true)) {

            boolean hasOverlayPermission = PermissionUtils.hasOverlayPermission(context);
            if (!hasOverlayPermission) {

                View layoutOverlayGuide = findViewById(R.id.overlay_guide);
                layoutOverlayGuide.setVisibility(View.VISIBLE);
                layoutOverlayGuide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutOverlayGuide.setVisibility(View.GONE);
                        AppPrefs.getInstance().putBoolean2("pref_calling_overlay_guide_show", false);
                    }
                });
            }

        }
    }


    /**
     * Keyframes swing the view 20, 12 and 6 degrees either way before settling at 0. The set's
     * 1500 ms duration applies to the child, which runs four times in all, and the 500 ms delay
     * comes only before the first, about 6500 ms in total.
     */
    private void startRotateAnimation(View view) {


        shrinkAnimator = new AnimatorSet();
        ValueAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0, 20, -20, 12, -12, 6, -6, 0);
        animator.setRepeatCount(3);
        shrinkAnimator.playTogether(animator);
        shrinkAnimator.setDuration(1500);
        shrinkAnimator.setStartDelay(500);
        shrinkAnimator.start();

    }


    /**
     * Required by SensorEventListener; accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch views
     * directly. Its local action variable shadows the activity's field.
     */
    private class CallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                // The end-of-call broadcast runs the same teardown as the hang-up button, then
                // reports the call as ended.
                if (action.equals("com.prinono.callfree.STATE_END_CALL")) {
                    releaseWakeLock();
                    restoreKeyguard();
                    hungUp = true;
                    CallingActivity.this.finish();
                    CallAnalytics.onCallEnded(getApplicationContext());
                } else if (action.equals("com.prinono.callfree.STATE_PREPARED")) {
                } else if (action.equals("com.prinono.callfree.STATE_CONNECTING")) {
                } else if (action.equals("com.prinono.callfree.STATE_CONNECTED")) {
                    // The timer starts only if the call log already has an entry for the number;
                    // without one this broadcast leaves the screen unchanged.
                    CallLogItem callLogItem = CallLogDao.getCallLogByNumber(CallingActivity.this, phoneNumber);
                    LogUtils.logWarning("->LocalBroadcastReceiver","onReceive@729 --> callLogItem-->"+callLogItem);
                    if (callLogItem != null) {
                        callStartTime = callLogItem.getDateStart();
                        handler.sendEmptyMessage(0);
                        findViewById(R.id.call_time).setVisibility(View.VISIBLE);
                        callingRateLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

}

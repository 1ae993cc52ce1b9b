/*
 * Runs a prize wheel. A tap on the arrow checks login and network, then picks a sector index,
 * forced by the daily spin count or drawn at random from weighted proportions. It then turns the
 * wheel image for up to 8 seconds toward 18 full turns plus that sector's offset. For any sector
 * other than 0 it also asks the server for the credit. The reply reaches the main-thread handler,
 * which waits for an ad to be ready and then sets targetAngle so the update listener stops the
 * wheel on the sector. spinFinished and resultShown are shared with SpinEndTask, which decides
 * after the stop whether to show a dialog or refresh credits.
 */
package call.free.international.phone.callfree.module.credit;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.credit.bean.AddCreditBean;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.AppPrefs;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;

import analytics.Analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toast.ToastUtils;

import config.AppPrefsProvider;

import app.calllog.CallLogDao;

public class LuckWheelController {

    private Context context;
    private CreditFragment fragment;
    private ImageView luckDrawImage;
    private ImageView arrowImage;

    private Dialog resultDialog;

    /**
     * Stop angle within one turn, in degrees, that onAnimationUpdate compares against. startSpin
     * sets it to -1 and applyTargetAngle sets a sector angle. Only a positive value can stop the
     * wheel, and 0 means it has already been stopped.
     */
    private volatile float targetAngle = 0;

    /**
     * spinFinished is set when the server result reaches the handler, and resultShown by
     * applyTargetAngle. rotate resets both for each spin, and SpinEndTask reads them to choose
     * between a dialog and a credit refresh.
     */
    private boolean spinFinished = false;
    private boolean resultShown = false;

    private ObjectAnimator rotateAnimator;
    /**
     * Sector 0 to 7 chosen for the current spin. Sector 0 sends no server request and pays
     * nothing.
     */
    private int prizeIndex;
    /**
     * Set as a side effect of getPrizeAngle, then sent to the server and used in the notification
     * text.
     */
    private double dollarAmount;

    private String proportionJson;
    private final static int MSG_REQUEST_LUCK_COMPLETE = 1012;
    private final static int MSG_REFRESH_CREDIT = 1013;
    /**
     * Bound to the main looper so the result handling and animator changes run on the UI thread,
     * whatever thread posted the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_LUCK_COMPLETE: {

                    // Set even while waiting for an ad, so SpinEndTask knows the server result has
                    // already arrived.
                    spinFinished = true;

                    if (rotateAnimator == null)
                        return;

                    // The result is applied only once the fragment reports an ad ready. Otherwise
                    // the same message is re-posted every second until it is.
                    if (fragment.isAdReady()) {
                        if (context == null)
                            return;
                        // Sets the stop target while the wheel is still turning. If the animation
                        // has already ended, SpinEndTask handles the outcome instead.
                        if (rotateAnimator.isRunning()) {
                            applyTargetAngle(prizeIndex, true);
                        }

                        // Credit refresh is delayed 500 ms. SpinEndTask's
                        // removeCallbacksAndMessages(null) can drop it along with any pending
                        // retry.
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_CREDIT, 500);

                        Map data = new HashMap();
                        data.put("msg_type", "notify_got_credit");
                        String dollarStr = CommonTools.formatDollar(context, dollarAmount, false);
                        data.put("body", context.getString(R.string.noti_body_pretext_luck_draw, dollarStr));
                        CallLogDao.dispatchNotifyMessage(context, data);

                    } else
                        this.sendEmptyMessageDelayed(MSG_REQUEST_LUCK_COMPLETE, 1000);
                }

                break;

                case MSG_REFRESH_CREDIT: {
                    EventMessenger.post("messenger_refresh_credit", ValueBox.of(0, "update credit"));
                }
                break;
            }
        }
    };

    /**
     * initViews runs before context is assigned; that is fine because the click handler reads
     * context only when tapped.
     */
    public LuckWheelController(CreditFragment context,
                              View rootView) {
        initViews(rootView);
        this.context = context.getActivity();
        fragment = context;
    }

    Context getContext() {
        return context;
    }

    CreditFragment getFragment() {
        return fragment;
    }

    Handler getHandler() {
        return handler;
    }

    ImageView getArrowImage() {
        return arrowImage;
    }

    boolean isSpinFinished() {
        return spinFinished;
    }

    boolean isResultShown() {
        return resultShown;
    }

    /**
     * Any open dialog is dismissed first, so resultDialog tracks a single dialog. The flag
     * controls both back-key and outside-touch cancelling.
     */
    void showDialog(String msg, boolean isOutsideCancelable) {
        if (context == null)
            return;
        dismissDialog();

        View dialogContentView = LayoutInflater.from(context).inflate(R.layout.get_credit_daily_check_in_dialog, null);
        TextView cancel = (TextView) dialogContentView.findViewById(R.id.get_credits_dialog_content_yes);

        TextView msgView = (TextView) dialogContentView.findViewById(R.id.dialog_content);
        msgView.setText(msg);
        resultDialog = DialogUtils.showFullWidthDialog(context, dialogContentView);
        resultDialog.setCancelable(isOutsideCancelable);
        resultDialog.setCanceledOnTouchOutside(isOutsideCancelable);
        // The button only closes the dialog and logs an analytics event.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
                Analytics.logEvent("turn_credit_get_failed_click");
                fragment.isAdShowing();
            }
        });
        resultDialog.show();
    }

    /**
     * targetAngle -1 disables the stop check until a result arrives. Without one the wheel runs
     * the full 8 s to endRotation. The listener carries the prize for SpinEndTask.
     */
    private void startSpin(ImageView view, float endRotation, int prize) {
        targetAngle = -1;
        rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0.0f, endRotation);
        rotateAnimator.setDuration(8000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.addUpdateListener(this::onAnimationUpdate);
        rotateAnimator.addListener(new SpinAnimationListener(this, prize));
        rotateAnimator.start();
    }

    /**
     * Any exception thrown by dismiss is ignored.
     */
    private void dismissDialog() {
        if (resultDialog != null && resultDialog.isShowing()) {
            try {
                resultDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cumulative bucket limits on a 0 to 10000 scale, which gives a resolution of 0.01% per
     * weight.
     */
    private final int[] prizeThresholds = new int[8];
    private final double probabilityScale = 10000.0;
    private Set prizeSet = new HashSet();
    /**
     * Default weight per bucket. loadProportions overwrites these in place when the remote list
     * has exactly 8 entries.
     */
    private double[] pros = new double[]{0.43, 0.23, 0.04, 0.25, 0.05, 0.0, 0, 0};

    /**
     * Returns 0 once today's luck earnings reach the remote daily limit. Otherwise it builds
     * cumulative thresholds and maps a random draw to a sector through a fixed bucket-to-sector
     * order.
     */
    private int pickPrizeIndex() {
        boolean isOverToday = User.getInstance().getLuckEarnToday() >= AppPrefsProvider.getInstance().getDouble("double_luck_plate_limited");
        if (isOverToday) {
            return 0;
        }
        loadProportions();
        for (int i = 0; i < pros.length; i++) {
            // With the default weights the thresholds are 4300, 6600, 7000, 9500, 10000, 10000,
            // 10000, 10000.
            prizeThresholds[i] = (int) (pros[i] * probabilityScale + (i == 0 ? 0 : prizeThresholds[i - 1]));
        }
        Random random = new Random();
        int prize = 0;
        // The draw is 0 to 9999, and buckets map in order to sectors 0, 2, 4, 6, 5, 3, 7, 1. For
        // example, 6800 falls at or below 7000 and yields sector 4. If the weights sum to less
        // than 1, draws above the last threshold stay sector 0.
        int rangeIndex = random.nextInt((int) probabilityScale);
        if (rangeIndex <= prizeThresholds[0]) {
            prize = 0;
        } else if (rangeIndex <= prizeThresholds[1]) {
            prize = 2;
        } else if (rangeIndex <= prizeThresholds[2]) {
            prize = 4;
        } else if (rangeIndex <= prizeThresholds[3]) {
            prize = 6;
        } else if (rangeIndex <= prizeThresholds[4]) {
            prize = 5;
        } else if (rangeIndex <= prizeThresholds[5]) {
            prize = 3;
        } else if (rangeIndex <= prizeThresholds[6]) {
            prize = 7;
        } else if (rangeIndex <= prizeThresholds[7]) {
            prize = 1;
        }
        return prize;
    }

    // 1-based position of the value in prizeSet, or -1 when absent
    private int findPrizeOrder(int prizeIndex) {
        int order = 0;
        // Order follows HashSet iteration, not insertion order.
        for (Iterator it = prizeSet.iterator(); it.hasNext(); ) {
            order++;
            int index = (int) it.next();
            if (index == prizeIndex)
                return order;

        }
        return -1;
    }

    //Unit : Degree
    private float getPrizeAngle(int prize, boolean withExtraCycle) {
        float rotDegree;
        float baseDegree;
        // Each angle is 6480 (18 × 360) plus the sector offset. withExtraCycle returns rotDegree;
        // baseDegree is the same 403 + 6480 for sectors 1 to 7. Sector 0 and unknown values leave
        // dollarAmount unchanged.
        switch (prize) {
            case 0:
                baseDegree = 45 + 6480;
                rotDegree = 45 + 6480;
                break;
            case 1:
                rotDegree = 358 + 6480;
                baseDegree = 403 + 6480;
                dollarAmount = 0.1;
                break;
            case 2:
                rotDegree = 313 + 6480;
                baseDegree = 403 + 6480;
                dollarAmount = 0.001;
                break;
            case 3:
                rotDegree = 268 + 6480;
                baseDegree = 403 + 6480;
                dollarAmount = 0.01;
                break;
            case 4:
                rotDegree = 223 + 6480;
                baseDegree = 403 + 6480;
                dollarAmount = 0.0015;
                break;
            case 5:
                rotDegree = 178 + 6480;
                baseDegree = 403 + 6480;
                dollarAmount = 0.005;
                break;
            case 6:
                rotDegree = 133 + 6480;
                baseDegree = 403 + 6480;
                dollarAmount = 0.002;
                break;
            case 7:
                rotDegree = 88 + 6480;
                baseDegree = 403 + 6480;
                dollarAmount = 0.05;
                break;
            default:
                rotDegree = 6480;
                baseDegree = 6480;
                break;
        }

        if (withExtraCycle)
            return rotDegree;
        else
            return baseDegree;
    }

    /**
     * Uses the same offsets as getPrizeAngle without the 6480. The result is the stop target,
     * compared with the wheel angle reduced modulo 360. For example, sector 3 with the extra cycle
     * gives 268.
     */
    private float getSectorAngle(int prize, boolean withExtraCycle) {
        float rotDegree;
        float baseDegree;
        switch (prize) {
            case 0:
                baseDegree = 45;
                rotDegree = 45;
                break;
            case 1:
                rotDegree = 358;
                baseDegree = 403;
                break;
            case 2:
                rotDegree = 313;
                baseDegree = 403;
                break;
            case 3:
                rotDegree = 268;
                baseDegree = 403;
                break;
            case 4:
                rotDegree = 223;
                baseDegree = 403;
                break;
            case 5:
                rotDegree = 178;
                baseDegree = 403;
                break;
            case 6:
                rotDegree = 133;
                baseDegree = 403;
                break;
            case 7:
                rotDegree = 88;
                baseDegree = 403;
                break;
            default:
                rotDegree = 0;
                baseDegree = 0;
                break;
        }

        if (withExtraCycle)
            return rotDegree;
        else
            return baseDegree;
    }

    private void initViews(View rootView) {
        luckDrawImage = (ImageView) rootView.findViewById(R.id.iv_luck_draw);
        arrowImage = (ImageView) rootView.findViewById(R.id.iv_luck_arrow);

        arrowImage.setOnClickListener(this::onSpinClicked);
    }

    /**
     * Non-logged-in users are sent to login and offline users get a toast; no spin starts in
     * either case.
     */
    private void onSpinClicked(View view) {
        if (!User.getInstance().isLoggedIn()) {
            User.getInstance().login(context);
            return;
        }

        if (!CommonTools.isNetworkAvailable(context)) {
            ToastUtils.showMessage(luckDrawImage,
                    context.getString(R.string.network_is_unavailable));
            return;
        }

        prizeIndex = 0;
        // When the remote flag is off, every spin is sector 0.
        if (AppPrefsProvider.getInstance().getBoolean("bool_luck_plate_enable")) {
            int playRecord;
            // Today's spin count plus one. A stored "t:3" from under a day ago gives playRecord 4.
            playRecord = loadSpinRecord();
            playRecord++;
            int pickIndex;

            if (findPrizeOrder(playRecord) == 1 && prizeIndex == 0) {
                pickIndex = 6;
            } else if (findPrizeOrder(playRecord) == 2 && prizeIndex == 0) {
                pickIndex = 5;
            } else {
                pickIndex = pickPrizeIndex();
            }

            prizeIndex = pickIndex;

            // saveSpinRecord stores its argument plus one, so passing playRecord - 1 persists
            // playRecord. In the example, 3 is passed and 4 is written.
            saveSpinRecord(playRecord - 1);
        } else
            prizeIndex = 0;

        rotate(prizeIndex);
    }

    /**
     * getPrizeAngle must run before requestLuckDraw because it sets the dollarAmount sent in the
     * request.
     */
    private void rotate(int prizeIndex) {
        dollarAmount = 0;

        spinFinished = false;
        resultShown = false;
        // Local end value for the animator; it shadows the targetAngle stop field.
        float targetAngle = getPrizeAngle(prizeIndex, true);

        fragment.reloadAds();

        luckDrawImage.clearAnimation();
        // Sector 0 sends no request, so spinFinished stays false and SpinEndTask shows a dialog
        // after the stop.
        if (prizeIndex != 0) {
            requestLuckDraw();
        }
        startSpin(luckDrawImage, targetAngle, prizeIndex);
        Analytics.logEvent("turn_clik");
    }

    // Stops the spin once the wheel comes within 15 degrees of the target angle
    private void onAnimationUpdate(ValueAnimator animation) {
        float dragValue = (float) (animation.getAnimatedValue());
        // The animated value is reduced to one turn. For example, 6750 becomes 270, which lies
        // within 15 degrees of a 268 target.
        dragValue %= 360;
        if (targetAngle > 0 && dragValue < targetAngle + 15 && dragValue > targetAngle - 15) {
            rotateAnimator.removeAllUpdateListeners();
            // Removing the listener first prevents re-entry. A single value with end() snaps the
            // rotation to targetAngle and fires onAnimationEnd.
            rotateAnimator.setFloatValues(targetAngle);
            rotateAnimator.end();
            // Reset to 0 so later frames of this spin never match again.
            targetAngle = 0;
        }
    }

    /**
     * Writes "millis:(record+1)" with a synchronous commit. Counts at or beyond Integer.MAX_VALUE
     * - 2 wrap to 2, so 3 is stored.
     */
    public void saveSpinRecord(int record) {
        SharedPreferences.Editor editor;
        editor = AppPrefs.getInstance().getPrefs().edit();
        long curr = CommonTools.getCurrentTimeMillis();
        if (record >= Integer.MAX_VALUE - 2) {
            record = 2;
        }
        editor.putString("pref_luck_wheel", curr + ":" + (record + 1));
        editor.commit();
    }

    /**
     * Returns the stored count, or 0 when nothing is stored, the value has no two ':' parts, or
     * the last spin was over a day ago. Each spin rewrites the timestamp, so the window runs from
     * the last spin. The elapsed time is also logged.
     */
    public int loadSpinRecord() {
        String spinInfo = AppPrefs.getInstance().getPrefs()
                .getString("pref_luck_wheel", "");
        int playRecord = 0;

        if (!TextUtils.isEmpty(spinInfo)) {
            String[] records = spinInfo.split(":");
            if (records != null && records.length == 2) {
                String recordTime = records[0];
                String recordPlayTimes = records[1];
                long curr = System.currentTimeMillis();
                long record = Long.parseLong(recordTime);
                playRecord = Integer.parseInt(recordPlayTimes);
                Bundle bundle = new Bundle();
                bundle.putString("duration", "" + (curr - record));
                Analytics.logEvent("tf_lw_rotation_duration", bundle);
                if (curr - record > TimeUnit.DAYS.toMillis(1)) {
                    playRecord = 0;
                }

            }
        }
        return playRecord;
    }

    public double getDollarValue() {
        return dollarAmount;
    }

    public void requestLuckDraw() {
        String userId = User.getInstance().getUid();
        String area = User.getInstance().getRegion();
        ParamsBuilder builder = new ParamsBuilder();

        // The dollar parameter carries the amount set by getPrizeAngle for this spin.
        builder.addUid(userId)
                .url("https://credit.example/luckDraw.php")
                .checkParam("area", area)
                .checkParam("uid", userId)
                .checkParam("time", CommonTools.formatCurrentTime("yyyyMMddHHmmss"))
                .checkParam("dollar", String.valueOf(dollarAmount))
                .checkParam("timezone", String.valueOf(CommonTools.getTimezoneOffset()))
                .checkFingerprintWithCredential(User.getInstance().getCredential());

        Analytics.logEvent("lw_request");

        NetHunter.getInstance().execute(builder, new DataCallback(AddCreditBean.class) {

            @Override
            public void onLoading(String tips) {

            }

            // Not an override; onSuccess passes the parsed result here.
            public void onCreditBean(AddCreditBean bean) {
                User.getInstance().refreshCredit(bean.credit);
                User.getInstance().setLuckEarnToday(bean.todayCredit);
                handler.sendEmptyMessage(MSG_REQUEST_LUCK_COMPLETE);
            }

            @Override
            public void onSuccess(Object result) {
                onCreditBean((AddCreditBean) result);
            }

            @Override
            public void onError(int code, String message) {
                Bundle bundle = new Bundle();
                bundle.putInt("error", code);
                Analytics.logEvent("lw_result_error", bundle);
                // On failure the wheel is aimed at sector 0's 45 degrees and resultShown is set,
                // so SpinEndTask shows no dialog.
                applyTargetAngle(0, false);
            }
        });
    }

    /**
     * Also marks the result as shown, which makes SpinEndTask return right after re-enabling the
     * arrow.
     */
    void applyTargetAngle(int angleIndex, boolean withExtraCycle) {
        targetAngle = getSectorAngle(angleIndex, withExtraCycle);
        resultShown = true;
    }

    /**
     * Expects remote JSON of the form {"proportion_list": [8 numbers]}. A list of any other length
     * leaves pros as it was, and values written persist in pros for later spins.
     */
    private void loadProportions() {
        proportionJson = AppPrefsProvider.getInstance()
                .getString("json_lucky_wheel_proportion_list");
        if (!TextUtils.isEmpty(proportionJson)) {
            try {
                JSONObject proportionObject = new JSONObject(proportionJson);
                JSONArray proportions = proportionObject.getJSONArray("proportion_list");
                if (proportions != null) {
                    if (proportions.length() != pros.length)
                        return;

                    for (int i = 0; i < pros.length; i++) {
                        pros[i] = Double.parseDouble("" + proportions.get(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}

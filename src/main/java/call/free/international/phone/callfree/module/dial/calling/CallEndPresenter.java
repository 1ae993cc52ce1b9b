/*
 * Asks the server for the outcome of the call stored under a call-log id, then announces it in a
 * popup at the top of the activity. The constructor loads the record and sends the first query. A
 * failed request is retried every 2 seconds, and a "ringing" reply is polled again every 3
 * seconds; both run on a main-looper handler and both count in the same pollCount. Any other reply
 * refreshes the user's credit, posts a refresh event and shows the popup. Tapping the popup opens
 * EndCallingActivity with the call id and result extras, and the popup closes itself after 6
 * seconds.
 */
package call.free.international.phone.callfree.module.dial.calling;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.calling.bean.CallEndBean;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.Logger2;
import call.free.international.phone.callfree.tools.dao.data.CallLogItem;
import app.calllog.CallLogDao;
import analytics.Analytics;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;

public class CallEndPresenter {
    public Activity activity;
    public long callId;
    private CallLogItem callRecord;
    /**
     * Set false each time the popup is shown and true only by the close icon, so the dismiss
     * listener can tell a close-icon tap from a body tap or the 6-second timeout.
     */
    boolean userClosedPopup = false;
    /**
     * Bound to the main looper, so retries run on the UI thread; removeCallbacksAndMessages(null)
     * drops every pending retry at once.
     */
    private Handler handler;
    /**
     * Shared by the error retries (cap 5) and the ringing polls (cap 10); nothing in this
     * presenter resets it after construction.
     */
    private int pollCount;

    public CallEndPresenter(Activity activity, long id) {
        this.activity = activity;
        this.callId = id;
        this.pollCount = 0;
        // The record must be loaded before queryCallEnd runs, because that method sends nothing
        // when the record is null.
        this.callRecord = loadCallRecord(id);
        handler = new Handler(Looper.getMainLooper());
        queryCallEnd();
    }

    private void queryCallEnd() {
        if (callRecord == null) {
            return;
        }
        String fromNum;
        String toNum;
        String flag;
        // An empty outgoing number marks the call as incoming: the user's own number is the callee
        // and the stored number is the caller.
        if (callRecord.isOutNumberEmpty()) {
            flag = "incoming";
            toNum = User.getInstance().getNumber();
            fromNum = callRecord.getNumber();
        } else {
            flag = "outgoing";
            // Outgoing calls identify the caller by uid when calling anonymously, and by the
            // caller ID otherwise.
            if (ContactUtils.isAnonymousCaller()) {
                fromNum = User.getInstance().getUid();
            } else {
                fromNum = User.getInstance().getCallerID();
            }
            toNum = callRecord.getNumber();
        }
        // String.replace drops every '+', not only the leading one, e.g. "+15550100" becomes
        // "15550100".
        if (!TextUtils.isEmpty(fromNum) && fromNum.startsWith("+")) {
            fromNum = fromNum.replace("+", "");
        }
        if (!TextUtils.isEmpty(toNum) && toNum.startsWith("+")) {
            toNum = toNum.replace("+", "");
        }
        ParamsBuilder builder = new ParamsBuilder();
        builder.addUid(User.getInstance().getUid())
                .url("https://api.calls.example/getLastCall.php")
                .checkParam("area", User.getInstance().getRegion())
                .checkParam("uid", User.getInstance().getUid())
                .checkParam("fromNum", fromNum)
                .checkParam("toNum", toNum)
                .checkParam("flag", flag)
                .checkFingerprint();
        // The parsed reply is handed to handleResult, a helper declared inside this anonymous
        // callback.
        NetHunter.getInstance().execute(builder, new DataCallback<CallEndBean>(CallEndBean.class) {
            @Override
            public void onSuccess(CallEndBean data) {
                handleResult(data);
            }

            @Override
            public void onError(int code, String msg) {
                if (!activity.isFinishing()) {
                    // While pollCount is 0 to 4, another try is scheduled 2000 ms later; once it
                    // reaches 5, errors stop silently and no popup appears.
                    if (pollCount < 5) {
                        pollCount += 1;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryCallEnd();
                            }
                        }, 2000);
                    }
                }
            }

            public void handleResult(CallEndBean callEndBean) {
                // A finishing activity cancels all pending polls and shows nothing.
                if (activity.isFinishing()) {
                    handler.removeCallbacksAndMessages(null);
                    return;
                }
                // the call is still ringing on the server side, poll again later
                if (TextUtils.equals("ringing", callEndBean.callStatus)) {
                    // Example: after two error retries pollCount is 2, so up to 8 more ringing
                    // polls run 3000 ms apart; after that, polling stops with no popup.
                    if (pollCount < 10) {
                        pollCount += 1;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger2.log("->CallEndPresenter", "run@94 --> ");
                                queryCallEnd();
                            }
                        }, 3000);
                    } else {
                        handler.removeCallbacksAndMessages(null);
                    }
                } else {
                    // Every status other than "ringing", including a missing one, counts as final
                    // and is shown with result true.
                    User.getInstance().refreshCredit(callEndBean.credit);
                    EventMessenger.post("messenger_refresh_credit");
                    showResultPopup(true, callEndBean.credit, callEndBean.cost, callEndBean.duration);
                }
            }
        });
    }

    /**
     * A null return leaves callRecord null, so queryCallEnd returns without sending a request.
     */
    private CallLogItem loadCallRecord(long id) {
        return CallLogDao.getCallLogById(activity, id);
    }

    public void showResultPopup(boolean result, Double credit, Double totalCost, int duration) {
        userClosedPopup = false;
        Analytics.logEvent("click_result_pop_display");
        // Inflated with no parent; the width and height given to the PopupWindow size it.
        View view = activity.getLayoutInflater().inflate(R.layout.call_receive_up_layout, null);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        final PopupWindow popupWindow = new PopupWindow(view, width, height, focusable);
        popupWindow.setOutsideTouchable(false);
        // This later call overrides the constructor's focusable flag, so the popup takes no focus.
        popupWindow.setFocusable(false);
        popupWindow.setAnimationStyle(R.style.recevice_window_style);

        // Shown at the top of the activity's main_content_view, which must exist in the current
        // layout.
        popupWindow.showAtLocation((View) activity.findViewById(R.id.main_content_view), Gravity.TOP, 0, 0);

        ImageView iv = view.findViewById(R.id.call_close);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss so the dismiss listener skips the close event.
                userClosedPopup = true;
                Analytics.logEvent("click_result_pop");
                popupWindow.dismiss();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These extra keys must match the ones EndCallingActivity.showCallResult reads:
                // "result", "credit" and "TotalCost".
                Intent intent = EndCallingActivity.newIntent(activity, callId);
                intent.putExtra("result", result);
                intent.putExtra("credit", credit);
                intent.putExtra("TotalCost", totalCost);
                intent.putExtra("Duration", duration);
                activity.startActivity(intent);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, so a body tap or the timeout also logs a close; only
                // the close icon is excluded.
                if (!userClosedPopup) {
                    Analytics.logEvent("click_result_pop_close");
                }
            }
        });
        // dismiss popup after 6 sec
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // isShowing skips a popup that a tap already dismissed.
                if (null != popupWindow && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        }, 6000);

    }
}

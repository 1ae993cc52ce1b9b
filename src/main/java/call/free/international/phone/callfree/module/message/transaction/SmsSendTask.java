/*
 * Sends one text for a logged-in user as an HTTP request instead of through the local queue. send
 * checks the network, login, body and sender identity, then builds the request and starts it
 * without waiting. Right after that it moves the message to folder 4. The callback either handles
 * the result, broadcasting MESSAGE_SENT and refreshing credit, or reports failure to folder 5 with
 * a notification. Both paths log latency and quit callbackLooper, so a thread looping on it runs
 * until the response arrives. Latency is measured from stamps that QueuedSmsSender.enqueue writes
 * under this message's URI.
 */
package call.free.international.phone.callfree.module.message.transaction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import app.calllog.CallLogException;
import app.util.image.PhoneNumberHelper;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.message.data.bean.SmsResultModel;
import call.free.international.phone.callfree.module.message.popup.PopupService;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.ServiceStarter;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;
import com.google.gson.JsonParseException;

import analytics.Analytics;
import telephony.OutboxManager;

import java.io.UnsupportedEncodingException;

public class SmsSendTask extends QueuedSmsSender {
    private String toNumber;
    private Uri messageUri;
    /**
     * Quit by the callback after either outcome, ending the caller's loop.
     */
    private final Looper callbackLooper;
    private final int sourceType;
    private long sendStartTime = 0L;
    private int accountType;

    public SmsSendTask(Context context, String number, String body, long threadId, int sourceType,
                       Uri messageUri, Looper callbackLooper, int accountType) {
        // Passes no destinations, so destinationCount is 0. The overriding send never calls
        // enqueue, and accountType doubles as the parent's smsType.
        super(context, null, body, threadId, accountType);
        this.sourceType = sourceType;
        this.toNumber = number;
        this.messageUri = messageUri;
        this.callbackLooper = callbackLooper;
        this.accountType = accountType;
    }

    /**
     * Logs an analytics event with the code, then moves the message to folder 5 with that code. It
     * then broadcasts send-done and refreshes the failed-message notification.
     */
    private void notifySendFailed(Uri messageUri, int errorCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("error", errorCode);
        Analytics.logEventWithParams("tf_send_msg_failed", bundle);

        OutboxManager.moveMessageToFolder(context, messageUri, 5, String.valueOf(accountType), errorCode);
        SmsTransactionUtils.broadcastSendDone(context, messageUri);

        MessagingNotification.notifyFailedMessages(context.getApplicationContext(), true);
    }

    /**
     * Drops both timing stamps for this URI, so a send aborted before the request leaves nothing
     * for a later response to measure against.
     */
    private void clearSendTimestamps() {
        if(context != null) {
            SharedPreferences.Editor preferencesEditor = AppPrefs.getInstance().getPrefs().edit();
            preferencesEditor.remove("send_sms_" + messageUri);
            preferencesEditor.remove("send_sms_total_time_" + messageUri);
            preferencesEditor.commit();
        }
    }

    /**
     * Logs seconds from enqueue to request, e.g. stamp 1000 ms and now 3500 ms gives "2.5". It
     * then overwrites the stamp with the request time, so recordResponseInterval measures request
     * to response.
     */
    private void recordRequestInterval() {
        if(context != null) {
            int sendCount = AppPrefs.getInstance().getInt("pref_report_send_time_count", 0);
            long sendTime = AppPrefs.getInstance().getLong("send_sms_" + messageUri, 0);
            if (sendCount < 10 && sendTime > 0) {
                long requestTime = System.currentTimeMillis();
                AppPrefs.getInstance().putLong2("send_sms_" + messageUri, requestTime);

                Bundle bundle = new Bundle();
                float timeInterval = (requestTime - sendTime) / 1000.0f;
                bundle.putString("interval", "" + timeInterval);
                Analytics.logEventWithParams("tf_click_to_request_interval", bundle);
            }
        }
    }

    /**
     * Two separate reports, each capped at 10 by its own counter. The first measures from the
     * request stamp; the second from the total stamp, which the request step leaves alone. Each
     * removes its stamp and increments its count, and one commit saves both.
     */
    private void recordResponseInterval() {
        if(context != null) {
            SharedPreferences.Editor preferencesEditor = AppPrefs.getInstance().getPrefs().edit();
            int sendCount = AppPrefs.getInstance().getInt("pref_report_send_time_count", 0);
            long sendTime = AppPrefs.getInstance().getLong("send_sms_" + messageUri, 0);
            if (sendCount < 10 && sendTime > 0) {
                float t = (System.currentTimeMillis() - sendTime) / 1000.0f;
                preferencesEditor.remove("send_sms_" + messageUri);

                Bundle bundle = new Bundle();
                bundle.putString("interval", "" + t);
                Analytics.logEventWithParams("tf_send_response_interval", bundle);

                sendCount = sendCount + 1;
                preferencesEditor.putInt("pref_report_send_time_count", sendCount);
            }

            sendCount = AppPrefs.getInstance().getInt("pref_report_send_total_time_count", 0);
            sendTime = AppPrefs.getInstance().getLong("send_sms_total_time_" + messageUri, 0);
            if (sendCount < 10 && sendTime > 0) {
                float t = (System.currentTimeMillis() - sendTime) / 1000.0f;
                preferencesEditor.remove("send_sms_total_time_" + messageUri);

                Bundle bundle = new Bundle();
                bundle.putString("interval", "" + t);
                Analytics.logEventWithParams("tf_send_response_total_interval", bundle);

                sendCount = sendCount + 1;
                preferencesEditor.putInt("pref_report_send_total_time_count", sendCount);
            }
            preferencesEditor.commit();
        }
    }

    private void reportError(int errorCode, String errorString) {
        if (!TextUtils.isEmpty(errorString)) {
            SendErrorInfo errorInfo = new SendErrorInfo();
            errorInfo.errorCode = errorCode;
            errorInfo.errorMessage = errorString;
        }
        // -1 becomes 26; any other code passes through unchanged, e.g. 500 stays 500.
        int sendingError = errorCode == -1 ? 26 : errorCode;
        notifySendFailed(messageUri, sendingError);
    }

    @Override
    public boolean send(long first) throws CallLogException {
        sendStartTime = first;
        // Every precondition failure clears the timing stamps before throwing.
        if (!CommonTools.isNetworkConnected(context)) {
            clearSendTimestamps();
            throw new CallLogException("Cannot send text free message without network.");
        }

        if (!User.getInstance().isLoggedIn()) {
            clearSendTimestamps();
            throw new CallLogException("Cannot send text free message util login in.");
        }

        // Only null is rejected; an empty body is sent as an empty string.
        if (body == null) {
            clearSendTimestamps();
            throw new CallLogException("Null message body or have multiple destinations.");
        }

        String sourceNumber = User.getInstance().getNumber();
        String uid = User.getInstance().getUid();
        String from;
        // Type 4 sends from the user's number and needs one. Other types send the uid, but only
        // type 0 requires it to be non-empty.
        if (accountType == 4) {
            if(TextUtils.isEmpty(sourceNumber)) {
                clearSendTimestamps();
                throw new CallLogException("Null twilio number.");
            }
            from = sourceNumber;
        } else {
            if(accountType == 0 && TextUtils.isEmpty(uid)) {
                clearSendTimestamps();
                throw new CallLogException("Null register number.");
            }
            from = uid;
        }

        // Normalised by the two helper calls only when non-empty; an empty recipient goes out
        // unchanged.
        if (!TextUtils.isEmpty(toNumber)) {
            toNumber = PhoneNumberHelper.stripToDialable(toNumber);
            toNumber = PhoneNumberHelper.replaceZeroPrefixWithPlus(toNumber);
        }
        String bodyContent = "";
        if (!TextUtils.isEmpty(body)) {
            try {
                byte[] bodyBytes = body.getBytes("UTF-8");
                bodyContent = new String(bodyBytes);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Popup action 20 starts before the request; the callbacks start 21 on success and 22 on
        // error.
        Intent success_intent = PopupService.createActionIntent(context.getApplicationContext(), 20, 10);
        if(success_intent != null) {
            ServiceStarter.startServiceCompat(context, success_intent, "TS - 162");
        }

        String url = "https://sms.service.example/twSendSms.php";
        ParamsBuilder builder = new ParamsBuilder();
        builder.addUid(User.getInstance().getUid()).url(url).addParam("area", User.getInstance().getRegion())
                .addParam("uid", User.getInstance().getUid()).addParam("version", "2.0.3")
                .checkParam("from", from).checkParam("to", toNumber).checkParam("body", bodyContent)
                .checkFingerprintWithCredential(User.getInstance().getCredential());

        // Must come before execute so the request stamp replaces the enqueue stamp before any
        // response reads it.
        recordRequestInterval();
        // Asynchronous: onSuccess casts the response to SmsResultModel and hands it to
        // handleResult.
        NetHunter.getInstance().execute(builder, new DataCallback(SmsResultModel.class) {
            public void handleResult(SmsResultModel result) {
                Intent success_intent = PopupService.createActionIntent(context.getApplicationContext(), 21, 10);
                if(success_intent != null) {
                    ServiceStarter.startServiceCompat(context, success_intent, "TS - 297");
                }

                recordResponseInterval();
                handleSendResult(result);

            }

            @Override
            public void onError(int errorCode, String errorString) {
                Intent failed_intent = PopupService.createActionIntent(context.getApplicationContext(), 22, 10);
                if(failed_intent != null) {
                    ServiceStarter.startServiceCompat(context, failed_intent, "TS - 325");
                }

                recordResponseInterval();

                // The error path quits the looper before reporting failure; the success path quits
                // only after handling the result.
                callbackLooper.quit();

                reportError(errorCode, errorString);
            }

            @Override
            public void onSuccess(Object response) {
                handleResult((SmsResultModel) response);
            }
        });

        // Runs right after the request is started, so the callback may move the message again
        // later. If this move fails it throws, even though the request is already out.
        boolean statusOk = OutboxManager.moveMessageToFolder(context, messageUri, 4, String.valueOf(accountType), 0);
        if(!statusOk) {
            throw new CallLogException("SmsMessageSender.sendMessage: couldn't move message to outbox: " + messageUri);
        }

        return false;
    }

    /**
     * A null result fails with 28, a JsonParseException with 25 and any other exception with 27,
     * all through notifySendFailed. The looper is quit in every case.
     */
    public void handleSendResult(SmsResultModel result) {
        try {
            if(result != null) {
                EventMessenger.post("messenger_sms_send_success");
                AppPrefs.getInstance().putBoolean2("sendMessageState", true);
                User.getInstance().refreshCredit(result.credit);
                EventMessenger.post("messenger_refresh_credit");
                AppPrefs appPrefs = AppPrefs.getInstance();
                boolean putTrackerCallSms = appPrefs.getBoolean("pref_put_tracker_call_sms", false);
                boolean success = appPrefs.getBoolean("pref_call_or_sms_sucess", false);
                // Sets the success flag only when both it and the tracker flag are still unset.
                if(!putTrackerCallSms && !success) {
                    appPrefs.putBoolean2("pref_call_or_sms_sucess", true);
                }

                Intent intent = new Intent(context, SmsReceiverManager.class);
                intent.setAction("com.prinono.callfree.transaction.MESSAGE_SENT");
                intent.putExtra("SendNextMsg", true);
                // -1 is the value of Activity.RESULT_OK.
                intent.putExtra("result", -1);
                intent.setData(messageUri);
                context.sendBroadcast(intent);
                Analytics.logEvent("tf_send_tf_ok");
            } else {
                notifySendFailed(messageUri, 28);
            }
        } catch (JsonParseException e) {
            notifySendFailed(messageUri, 25);
        } catch (Exception e) {
            notifySendFailed(messageUri, 27);
        }
        callbackLooper.quit();
    }
}

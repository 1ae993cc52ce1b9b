/*
 * Handles a respond-via-message intent on the IntentService worker thread. It first checks that
 * the app is the default SMS app, that the action matches, and that extras and recipients are
 * present. If the showUI extra is true, it hands the same intent to a compose activity. Otherwise
 * it splits the recipients on semicolons and sends the text through MmsSendTransaction with thread
 * id 0. Any failed check logs, except the default-app check, and drops the intent.
 */
package com.prinono.callfree.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import base.core.log.Logger;

import com.prinono.callfree.modules.common.DefaultSmsAppChecker;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.data.Conversation;
import com.prinono.callfree.modules.msg.transaction.MmsSendTransaction;

// Sends a reply for RESPOND_VIA_MESSAGE without asking the user to confirm it.
public class NoConfirmationSendService extends IntentService {
    /**
     * setIntentRedelivery(true) makes the system redeliver the intent if the process dies before
     * onHandleIntent returns, so a pending reply is not silently lost.
     */
    public NoConfirmationSendService() {
        super(NoConfirmationSendService.class.getName());
        setIntentRedelivery(true);
    }

    @Override protected void onHandleIntent(Intent intent) {
        ComposeMessageActivity.log("NoConfirmationSendService onHandleIntent");
        String action = intent.getAction();

        // The default-SMS check runs before the action is examined, so a non-default app returns
        // without logging anything.
        if (!DefaultSmsAppChecker.isDefaultSmsApp(getApplicationContext())) {
            return;
        }

        if (!Intent.ACTION_RESPOND_VIA_MESSAGE.equals(action)) {
            ComposeMessageActivity.log("NoConfirmationSendService onHandleIntent wrong action: " + action);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            ComposeMessageActivity.log("Called to send SMS but no extras");
            return;
        }

        String message = extras.getString(Intent.EXTRA_TEXT);
        Uri intentUri = intent.getData();
        String recipients = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // A data URI takes precedence over EXTRA_PHONE_NUMBER: when both are present, the
        // recipients come from Conversation.getRecipients and the extra is ignored.
        if (intentUri != null) {
            recipients = Conversation.getRecipients(intentUri);
        }

        if (TextUtils.isEmpty(recipients)) {
            ComposeMessageActivity.log("Recipient(s) cannot be empty");
            return;
        }

        // The UI path forwards the whole intent and is not checked for an empty message;
        // FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start into.
        if (extras.getBoolean("showUI", false)) {
            intent.setClassName(this, "com.prinono.callfree.modules.msg.activity.ComposeMessageActivityNoaa");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            if (TextUtils.isEmpty(message)) {
                ComposeMessageActivity.log("Message cannot be empty");
                return;
            }
            
            // Recipients are a semicolon-separated list, e.g. "123;456" gives two destinations;
            // thread id 0 is passed both to the constructor and to sendMessage, and any send
            // exception is only logged.
            String[] dests = TextUtils.split(recipients, ";");
            long threadId = 0;
            MmsSendTransaction t =  new MmsSendTransaction(this, dests, message, threadId);
            try {
                t.sendMessage(threadId);
            } catch (Exception e) {
                Logger.error("Mms", "Failed to send SMS message, threadId=" + threadId, e);
            }
        }
    }

}

package com.prinono.callfree.modules.msg.transaction;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import call.free.international.phone.callfree.module.message.transaction.SmsReceiverManager;

public class PrivilegedSmsReceiverManager extends SmsReceiverManager {

    @Override
    public void onReceive(Context context, Intent intent) {
        // From API 19 on this receiver stops the broadcast and handles the SMS itself
        if(Build.VERSION.SDK_INT >= 19) {
            // Aborting stops lower-priority receivers of this ordered broadcast from also handling
            // the message.
            abortBroadcast();
            handleReceive(context, intent, true);
        }
    }
}

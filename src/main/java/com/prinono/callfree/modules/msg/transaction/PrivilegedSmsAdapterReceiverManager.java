package com.prinono.callfree.modules.msg.transaction;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import call.free.international.phone.callfree.module.message.transaction.SmsReceiverManager;

/**
 * Pre-19 counterpart of PrivilegedSmsReceiverManager; the two version checks split the range
 * without overlap.
 */
public class PrivilegedSmsAdapterReceiverManager extends SmsReceiverManager {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Below API 19 this receiver stops the broadcast and handles the SMS itself
        if(Build.VERSION.SDK_INT < 19) {
            abortBroadcast();
            handleReceive(context, intent, true);
        }
    }
}

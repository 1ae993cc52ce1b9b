/*
 * For each broadcast it receives, it builds an intent with the Google deep-link action and copies
 * the Play Store referrer into it. It then sends that intent on the app-local bus, where
 * DeepInviteActivity listens while started.
 */
package com.prinono.callfree.modules.invite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import call.free.international.phone.call.R;

import com.google.android.gms.appinvite.AppInviteReferral;

/** Forwards install referrer broadcasts to the local deep link receiver. **/
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ReferrerReceiver", "ReferrerReceiver onReceive " + intent);
        // trigger the google app appinvite receiver
        Intent i = new Intent(context.getString(R.string.google_action_deep_link));
        AppInviteReferral.addPlayStoreReferrerToIntent(intent, i);
        // Local broadcasts reach only receivers registered in this process; with none registered,
        // the intent is dropped.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}

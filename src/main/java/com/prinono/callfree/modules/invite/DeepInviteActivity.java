/*
 * Handles inbound links and invite referrals. On creation it reads an App Link target URL from the
 * launching intent and logs it. If there is none, it asks the Facebook SDK for deferred link data,
 * and when a target URI arrives it builds a package-scoped intent carrying that URI and hands it
 * to launchDeepLink. On a fresh creation, an intent that holds an App Invite referral also goes to
 * launchDeepLink. From onStart to onStop the activity registers an InviteReceiver on the local
 * broadcast bus for the Google deep-link action. launchDeepLink only logs the intent and finishes
 * the activity.
 */
package com.prinono.callfree.modules.invite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import base.common.utils.Logger;

import bolts.AppLinks;

import call.free.international.phone.call.R;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.appinvite.AppInviteReferral;

public class DeepInviteActivity extends Activity {
	
	/**
	 * Replaced with a new receiver on every onStart, so the receiver that onStop unregisters is
	 * always the one registered last.
	 */
	private BroadcastReceiver inviteReceiver = null;
	
	public DeepInviteActivity() {
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_file_picker_empty_view);
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Logger.info("Activity", " App Link Target URL: " + targetUrl.toString());
        } else {
            // Deferred data is fetched only when the launch intent has no App Link target. The
            // handler ignores null data and data that has no target URI.
            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    if (appLinkData != null && appLinkData.getTargetUri() != null) {
                        Logger.info("Activity", "Deferred activity fetch App Link Target URL: " + appLinkData.getTargetUri());
                        Intent intent = new Intent(getString(R.string.facebook_action_deep_link));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setPackage(DeepInviteActivity.this.getPackageName());
                        intent.setData(appLinkData.getTargetUri());
                        Bundle extra = new Bundle();
                        // The same target URI is stored both as the intent data and as a
                        // parcelable extra.
                        extra.putParcelable(getString(R.string.intent_fb_deep_link), appLinkData.getTargetUri());
                        intent.putExtras(extra);
                        DeepInviteActivity.this.launchDeepLink(intent);
                    }
                }
            });
        }
		// savedInstanceState is null only on a fresh creation, so a recreated activity does not
		// handle the same referral twice.
		if (savedInstanceState == null) {
			Intent incomingIntent = getIntent();
			if (AppInviteReferral.hasReferral(incomingIntent)) {
				Logger.debug("TAG", " receive from intent: " + incomingIntent.getAction());
				launchDeepLink(incomingIntent);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerInviteReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterInviteReceiver();
	}
	
	private void registerInviteReceiver() {
		inviteReceiver = new InviteReceiver(this);
		IntentFilter inviteFilter = new IntentFilter(getString(R.string.google_action_deep_link));
		LocalBroadcastManager.getInstance(this).registerReceiver(inviteReceiver, inviteFilter);
	}
	
	private void unregisterInviteReceiver() {
		// The field is never cleared, so this check only covers an onStop that arrives before any
		// onStart.
		if (inviteReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteReceiver);
		}
	}
	
	final void launchDeepLink(Intent deepLinkIntent) {
		Logger.debug("launchDeepLinkActivity", "launchDeepLinkActivity:" + deepLinkIntent);
		// Finishing here ends the activity for both the launch-intent referral path and the
		// deferred-link path.
		finish();
	}
}

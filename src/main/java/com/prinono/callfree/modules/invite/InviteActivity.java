/*
 * Runs a single invite flow chosen by the "invite_type" extra: "facebook" selects
 * FacebookInviteHandler, and any other non-null value selects GoogleInviteHandler. onResume sends
 * the invite. If the send cannot happen, or the Facebook invite was already sent, the activity
 * finishes instead. onActivityResult forwards the result to whichever handler exists and then
 * always finishes.
 */
package com.prinono.callfree.modules.invite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import call.free.international.phone.call.R;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class InviteActivity extends Activity {
	
	private FacebookInviteHandler facebookInvite;
	private GoogleInviteHandler googleInvite;
	/**
	 * Stays at Facebook when the extra is absent.
	 */
	private int inviteType = INVITE_FACEBOOK;
	/**
	 * Set after the first successful Facebook send, so a later onResume finishes rather than
	 * sending again.
	 */
	private boolean facebookHandled = false;
	
	private static final int INVITE_FACEBOOK = 0;
	private static final int INVITE_GOOGLE = 1;
	
	public InviteActivity() {
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		if (facebookInvite != null) {
			facebookInvite.onActivityResult(reqCode, resCode, data);
		}
		super.onActivityResult(reqCode, resCode, data);

		if (googleInvite != null) {
			googleInvite.onActivityResult(reqCode, resCode, data);
		}
		// Every activity result ends this screen, whichever handler received it.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
        String callbacks = getIntent().getStringExtra("invite_type");
        if (callbacks != null) {
            if (callbacks.equals("facebook")) {
            	inviteType = INVITE_FACEBOOK;
            } else {
            	inviteType = INVITE_GOOGLE;
            }

            if (inviteType == INVITE_FACEBOOK) {
                facebookInvite = new FacebookInviteHandler(this);
            } else {
                googleInvite = new GoogleInviteHandler(this);
            }
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// App event logging failures are printed and otherwise ignored so the lifecycle
			// continues.
			AppEventsLogger.deactivateApp(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			AppEventsLogger.activateApp(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (inviteType == INVITE_FACEBOOK) {
			if (!facebookHandled && facebookInvite.sendInvite()) {
				facebookHandled = true;
				return;
			}
		} else {
			// The Google invite is attempted only when Play services report SUCCESS; any other
			// status falls through to finish().
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
				googleInvite.sendInvite();
				return;
			}
		}
		finish();
	}

}

/*
 * Popup where the user picks a Google or Facebook invite. If the Facebook app is installed, the
 * app-invite layout becomes visible. Otherwise the Google invite starts immediately from onCreate
 * and is logged. A chosen option starts InviteActivity in a new task with the matching
 * "invite_type" extra and closes the popup. Facebook app-event logging is activated in onResume
 * and deactivated in onPause.
 */
package com.prinono.callfree.modules.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import base.common.utils.AppInstallChecker;
import base.common.utils.EventLogger;

import call.free.international.phone.call.R;

import com.facebook.appevents.AppEventsLogger;

public class InvitePopupActivity extends Activity {
	
	/**
	 * One listener instance serves all four option views.
	 */
	private InviteOptionClickListener clickListener = new InviteOptionClickListener();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_invite_layout);
		findViewById(R.id.top_menu_popup_invite_google_layout).setOnClickListener(clickListener);
		findViewById(R.id.top_menu_popup_invite_facebook_layout).setOnClickListener(clickListener);
		findViewById(R.id.top_menu_app_invite_layout).setOnClickListener(clickListener);
		findViewById(R.id.top_menu_popup_invite_close).setOnClickListener(clickListener);

        // When the package is missing, startInviteActivity finishes this popup from inside
        // onCreate.
        if (AppInstallChecker.isAppInstalled(this, "com.facebook.katana")) {
			findViewById(R.id.top_menu_app_invite_layout).setVisibility(View.VISIBLE);
		} else {
			startInviteActivity("google");
			EventLogger.logEvent(this, "invite_google");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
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
	}
	
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, InvitePopupActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets callers that are not activities start the popup.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	private class InviteOptionClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Close and both invite choices end the popup; any other id, including the app-invite
			// layout, leaves it open.
			boolean finished = true;
			int id = v.getId();
			switch (id) {
				case R.id.top_menu_popup_invite_google_layout:
					startInviteActivity("google");
					EventLogger.logEvent(InvitePopupActivity.this, "invite_google");
					break;
				case R.id.top_menu_popup_invite_facebook_layout:
					startInviteActivity("facebook");
					EventLogger.logEvent(InvitePopupActivity.this, "invite_facebook");
					break;
				case R.id.top_menu_popup_invite_close:
					break;
				default:
					finished = false;
					break;
			}
			if (finished) {
				finish();
			}
		}
	}
	
	private void startInviteActivity(String param) {
		Intent inviteIntent = new Intent(Intent.ACTION_MAIN);
		inviteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The explicit class name resolves the intent directly to InviteActivity in this package,
		// so ACTION_MAIN plays no part in matching.
		inviteIntent.setClassName(getPackageName(), InviteActivity.class.getName());
		inviteIntent.putExtra("invite_type", param);
		startActivity(inviteIntent);
		finish();
	}

}

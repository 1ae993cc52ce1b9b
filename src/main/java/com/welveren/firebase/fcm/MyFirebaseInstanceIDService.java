/*
 * Reacts to a refresh of the Firebase instance-ID token by reading the current token, logging it
 * and passing it first to sendRegistrationToServer and then to PushManager's updateToken.
 */
package com.welveren.firebase.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welveren.push.PushManager;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	@Override public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		Log.d("FBInstanceIDService", "Refreshed token: " + refreshedToken);

		sendRegistrationToServer(refreshedToken);

		PushManager.getInstance().updateToken(refreshedToken);
	}

	private void sendRegistrationToServer(String token) {
	}
}

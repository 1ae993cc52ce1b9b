/*
 * Stand-in for Firebase Cloud Messaging: no push service here. The registration token is derived
 * from the installation id, so it is stable per install, as a real token is until it rotates.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult("fcm:" + FirebaseInstallations.getInstance().getId().getResult());
    }
}

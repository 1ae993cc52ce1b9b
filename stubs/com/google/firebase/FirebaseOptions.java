/*
 * Stand-in for Firebase's options (firebase-common): values come from the app's string resources
 * of the usual names; a missing resource gives null.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {
    private final String gcmSenderId;

    private FirebaseOptions(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    static FirebaseOptions fromResource(Context context) {
        int id = context.getResources().getIdentifier("gcm_defaultSenderId", "string", context.getPackageName());
        return new FirebaseOptions(id == 0 ? null : context.getString(id));
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }
}

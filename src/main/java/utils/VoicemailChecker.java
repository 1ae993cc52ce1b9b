package utils;

import android.net.Uri;

/**
 * Decides whether a call-log row offers "create new contact": only for numbers that no saved
 * contact has (no contact URI).
 */
public final class VoicemailChecker {
    private VoicemailChecker() {
    }

    public static boolean check(Uri contactUri) {
        return contactUri == null;
    }
}

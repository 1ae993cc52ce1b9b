/*
 * Stand-in for Firebase Auth: signs in with a phone credential when its code is the one that
 * PhoneAuthProvider issued for that verification id; any other code fails as invalid.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof PhoneAuthCredential) {
            PhoneAuthCredential phone = (PhoneAuthCredential) credential;
            String issued = PhoneAuthProvider.issuedCodes.get(phone.verificationId);
            if (issued != null && issued.equals(phone.smsCode)) {
                PhoneAuthProvider.issuedCodes.remove(phone.verificationId);
                return Tasks.forResult(new AuthResult() {
                });
            }
        }
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid."));
    }
}

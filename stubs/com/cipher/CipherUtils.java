/*
 * Stand-in for the app's native key library (a JNI call that hands out the API key). No key is
 * built in: the key is taken from the system property "callfree.cipher.key", and is empty when
 * that setting is absent. The certificate fingerprint is computed from the installed package.
 */
package com.cipher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public final class CipherUtils {
    public static final String KEY_PROPERTY = "callfree.cipher.key";

    private CipherUtils() {
    }

    public static String getCipherKeyFromJNI() {
        return System.getProperty(KEY_PROPERTY, "");
    }

    /**
     * MD5 of the first signing certificate, as lower-case hex; empty when the package has none.
     */
    @SuppressWarnings("deprecation")
    public static String getFingerPrint(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

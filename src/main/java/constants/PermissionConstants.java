package constants;

import android.Manifest;

/**
 * Permission groups asked for by the screens and services.
 */
public final class PermissionConstants {

    private PermissionConstants() {
    }

    public static final String NOTIFICATION = "android.permission.POST_NOTIFICATIONS";

    public static final String[] SMS_PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};

    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    public static final String[] PHONE_STATE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    /** A VoIP call needs the microphone. */
    public static final String[] CALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    public static final String[] ANSWER_CALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /** The groups of the major-permission screen: phone, contacts and microphone. */
    public static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO};

    // Other names of the groups above, as some screens call them.
    public static final String[] CONTACTS = CONTACTS_PERMISSIONS;
    public static final String[] CONTACT = CONTACTS_PERMISSIONS;
    public static final String[] STORAGE_PERMISSION = STORAGE_PERMISSIONS;
    public static final String[] STORAGE_REQUEST_CODE = STORAGE_PERMISSIONS;
}

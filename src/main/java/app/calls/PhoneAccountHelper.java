package app.calls;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;

/**
 * Phone accounts (SIMs, SIP accounts) of call-log rows. The app's own call log stores none, so
 * its rows have no account and no label.
 */
public abstract class PhoneAccountHelper {

    /** Null unless both the component ("package/class") and the account id are given. */
    public static PhoneAccountHandle getAccount(String componentString, String accountId) {
        if (TextUtils.isEmpty(componentString) || TextUtils.isEmpty(accountId)) {
            return null;
        }
        ComponentName component = ComponentName.unflattenFromString(componentString);
        return component == null ? null : new PhoneAccountHandle(component, accountId);
    }

    /** The label the system gives the account, or null for no account. */
    public static String getLabel(Context context, PhoneAccountHandle accountHandle) {
        if (accountHandle == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            PhoneAccount account = telecomManager == null ? null : telecomManager.getPhoneAccount(accountHandle);
            return account == null || account.getLabel() == null ? null : account.getLabel().toString();
        } catch (SecurityException e) {
            return null;
        }
    }
}

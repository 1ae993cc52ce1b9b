package call.free.international.phone.callfree.module.message.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.widget.EditText;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.tools.AppPrefs;
import notification.NotificationHelper;

/**
 * Messaging settings: notifications, popup, vibration, the persistent new-message notification,
 * the per-thread message limit and the signature. All values live in the default preferences,
 * which AppPrefs and PreferenceHelper read too.
 */
public class MessagingPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    public static String getSignature(Context context) {
        return AppPrefs.getInstance().getString("pref_sign_content", "");
    }

    /** Stores the signature and keeps the previous one under "pref_save_sign_content". */
    public static void setSignature(Context context, String signature) {
        String oldSign = getSignature(context);
        AppPrefs.getInstance().getPrefs().edit()
                .putString("pref_save_sign_content", TextUtils.isEmpty(oldSign) ? "" : oldSign)
                .putString("pref_sign_content", TextUtils.isEmpty(signature) ? "" : signature)
                .commit();
    }

    public static boolean getSMSPopupEnabled(Context context) {
        return AppPrefs.getInstance().getBoolean("pref_key_enable_popup", true);
    }

    public static boolean isNotificationsBackupEnabled(Context context) {
        return AppPrefs.getInstance().getBoolean("pref_key_enable_notifications", true);
    }

    /** Auto mode silences message notifications and popups. */
    public static boolean getAutoModeEnabled(Context context) {
        return AppPrefs.getInstance().getBoolean("pref_auto_mode", false);
    }

    private Preference signaturePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.msg_preferences);
        findPreference("pref_key_notification_new").setOnPreferenceChangeListener(this);
        signaturePreference = findPreference("pref_key_signature");
        signaturePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSignatureDialog();
                return true;
            }
        });
        updateSignatureSummary();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            NotificationHelper.showNotification(this);
        } else {
            NotificationHelper.cancelNotification(this);
        }
        return true;
    }

    private void updateSignatureSummary() {
        String signature = getSignature(this);
        signaturePreference.setSummary(TextUtils.isEmpty(signature)
                ? getString(R.string.setting_signature_content) : signature);
    }

    private void showSignatureDialog() {
        final EditText editText = new EditText(this);
        editText.setText(getSignature(this));
        editText.setHint(R.string.setting_signature_content);
        new AlertDialog.Builder(this)
                .setTitle(R.string.signature_edit_title)
                .setView(editText)
                .setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSignature(MessagingPreferenceActivity.this, editText.getText().toString());
                        updateSignatureSummary();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }
}

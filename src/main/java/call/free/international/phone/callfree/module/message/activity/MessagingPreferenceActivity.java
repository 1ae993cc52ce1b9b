/*
 * Builds the messaging settings list from an XML resource, hides several rows, and binds the rest
 * to values in the app's shared preference store (AppPrefs). On create, the content view is
 * wrapped in a toolbar layout. The notifications and popup flags are then seeded into "_bk" backup
 * keys, and loadPreferences inflates the rows, prunes them, fills in values and attaches the
 * change listener. Switch changes are written to those backup keys. Auto mode forces both toggles
 * off and locks them, and onResume re-syncs them and the credits row. Static helpers expose the
 * signature and backup flags to other code.
 */
package call.free.international.phone.callfree.module.message.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import analytics.Analytics;
import call.free.international.phone.call.R;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.appbar.AppBarLayout;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.internal.AppCompatPreferenceActivity;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion.EmojiconEditText;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.EmojiUtils;
import call.free.international.phone.callfree.tools.PermissionDenialHandler;
import config.RecentSuggestions;
import dialog.MaterialDialog;
import limit.DeleteLimitConfig;
import notification.NotificationHelper;
import permission.PermissionUtils;
import toast.ToastUtils;

/**
 * Messaging settings screen: notifications, popups, signature and credits.
 */


public class MessagingPreferenceActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Dialog id that onCreateDialog turns into the clear-search confirmation; any other id falls
	 * through to the superclass.
	 */
	private static final int CONFIRM_CLEAR_SEARCH_DIALOG = 3;


	/**
	 * Categories are kept as fields so rows can be added to or removed from them after inflation.
	 */
	private PreferenceCategory textFunCategory;
	private PreferenceCategory generalCategory;
	private PreferenceCategory storageCategory;

	private PreferenceCategory notificationCategory;
	private Preference smsDeleteLimitPreference;
	private SwitchPreference enableNotificationsPreference;
	private SwitchPreference vibratePreference;
	private Preference creditsPreference;
	private RingtonePreference ringtonePreference;
	private SwitchPreference enablePopupPreference;
	private SwitchPreference enableSysSmsPreference;

	private Preference autoModePreference;
	private Preference appLockerPreference;
	private Preference signaturePreference;
	private Preference notificationNewPreference;

	/**
	 * Assigned from the singleton each time loadPreferenceValues runs.
	 */
	DeleteLimitConfig smsDeleteConfig;

	private Toolbar toolbar;
	protected androidx.appcompat.app.ActionBar actionBar;

	/**
	 * Request code matched in onRequestPermissionsResult; results carrying any other code go to
	 * the superclass.
	 */
	private int permissionRequestCode = 88;
	/**
	 * Notified once with the outcome of a request that used permissionRequestCode, then cleared.
	 */
	private  PermissionActivity.PermissionCallback permissionCallback;
	/**
	 * Applied to the storage category after every resume and after restoring defaults.
	 */
	private boolean categoryEnabled = true;

	/**
	 * Must run after loadPreferences has assigned the fields. A restore re-inflates new row
	 * objects, and these would otherwise have no listener.
	 */
	private void setChangeListeners() {
		ringtonePreference.setOnPreferenceChangeListener(this);
		notificationNewPreference.setOnPreferenceChangeListener(this);
		enableNotificationsPreference.setOnPreferenceChangeListener(this);
		enablePopupPreference.setOnPreferenceChangeListener(this);
		enableSysSmsPreference.setOnPreferenceChangeListener(this);

	}

	/**
	 * Removes each key named in the resource array from the AppPrefs store and commits
	 * synchronously, so the reload below reads defaults. Clearing the screen first matters because
	 * addPreferencesFromResource adds to an existing screen, which would otherwise show every row
	 * twice.
	 */
	private void restoreDefaults() {

		String[] keys = getResources().getStringArray(R.array.setting_default_preference);
		SharedPreferences.Editor editor = AppPrefs.getInstance().getPrefs().edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
		setPreferenceScreen(null);
		loadPreferences();
		updateStorageCategoryState();
		// This flag is read from the default shared preferences, the store edited above; the
		// notification with id 1606 is cancelled when the flag is off or unset.
		boolean shouldEnable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_notification_new", false);
		if (!shouldEnable) {
			NotificationHelper.cancelNotification(this);
		}
	}

	/**
	 * Example: backup true and auto mode off gives a checked, enabled switch. Auto mode on gives
	 * an unchecked, disabled switch whatever the backup holds. The backup key itself is not
	 * touched, so leaving auto mode brings back the earlier choice.
	 */
	private void updateNotificationsToggle() {
		boolean autoModeEnabled = isAutoMode(this);
		enableNotificationsPreference.setChecked(isNotificationsBackupEnabled(this) && !autoModeEnabled);
		enableNotificationsPreference.setEnabled(!autoModeEnabled);
	}

	/**
	 * Same rule as the notifications toggle, applied to the popup switch and its backup key.
	 */
	private void updatePopupToggle() {
		boolean autoModeEnabled = isAutoMode(this);
		enablePopupPreference.setChecked(isPopupBackupEnabled(this) && !autoModeEnabled);
		enablePopupPreference.setEnabled(!autoModeEnabled);
	}

    @SuppressWarnings("deprecation")
    private void loadPreferenceValues() {
		// The ringtone row leaves the list, but the field still points to it, so
		// updateRingtoneSummary can keep setting its summary.
		notificationCategory.removePreference(ringtonePreference);

		SharedPreferences prefs = AppPrefs.getInstance().getPrefs();

		updateNotificationsToggle();
		updatePopupToggle();

		// Runs at most once, because the old key is removed. "always" becomes true and any other
		// stored string becomes false. When the device has no vibrator, vibratePreference is null,
		// so the old key is left in place.
		if (vibratePreference != null && prefs.contains("pref_key_vibrateWhen")) {
			// Migrate the old "vibrate when" value to the boolean switch
			boolean isAlways = "always".equals(prefs.getString("pref_key_vibrateWhen", null));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_key_vibrate", isAlways);
			editor.remove("pref_key_vibrateWhen");
			editor.commit();
			vibratePreference.setChecked(isAlways);
		}

		smsDeleteConfig = DeleteLimitConfig.getInstance();
		refreshSmsState();
		refreshVibrateState();

		// Used as the stored ringtone value when the ringtone key has never been written.
		String ringToneDefaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
		// Load the ringtone value
		String soundValue = prefs.getString("pref_key_msg_ringtone", ringToneDefaultUri);
		updateRingtoneSummary(soundValue);
		updateSignatureSummary();
	}

	/**
	 * An empty or missing signature shows the placeholder string resource; otherwise the summary
	 * is the stored text itself.
	 */
	final void updateSignatureSummary() {
		String signatureContent = getSignature(this);
		if (signaturePreference != null) {
			if (TextUtils.isEmpty(signatureContent)) {
				signaturePreference.setSummary(R.string.setting_signature_content);
			} else {
				signaturePreference.setSummary(getSignature(this));
			}
		}
	}


    /**
     * Takes the first child of the activity's content view (the preference list), detaches
     * everything, nests the list inside the inflated app bar layout and reattaches it. This must
     * run after super.onCreate has built the list. The toolbar lookup below only succeeds once the
     * layout is attached.
     */
    @SuppressWarnings("deprecation")
    private void setupToolbar() {
		// Wrap the preference content in an app bar layout with a toolbar
		ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
		View content = contentView.getChildAt(0);
		AppBarLayout toolbarContainer = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.setting_tool_bar, null);
		contentView.removeAllViews();
		content.setBackgroundColor(getResources().getColor(R.color.main_bg));
		toolbarContainer.addView(content);
		contentView.addView(toolbarContainer);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM,
					androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
		toolbar.setTitle(R.string.preferences_title);
		// Back navigation closes the screen, the same as the home item in onOptionsItemSelected.
		toolbar.setNavigationOnClickListener(v -> MessagingPreferenceActivity.this.finish());


	}

	/**
	 * Must run before loadPreferences, because the toggles are checked from the backup keys these
	 * methods seed.
	 */
	private void migrateBackupSettings() {
		backupNotificationsSetting();
		backupPopupSetting();
	}

	/**
	 * Copies the live flag into the backup key only when the backup is absent. Example:
	 * enable_notifications false and no "_bk" key gives a backup of false, and later launches
	 * leave it alone.
	 */
	@SuppressWarnings("deprecation")
	private void backupNotificationsSetting() {
		SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
		if (!prefs.contains("pref_key_enable_notifications_bk")) {
			boolean target = prefs.getBoolean("pref_key_enable_notifications", true);
			prefs.edit().putBoolean("pref_key_enable_notifications_bk", target).commit();
		}
	}

	@SuppressWarnings("deprecation")
	private void backupPopupSetting() {
		SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
		if (!prefs.contains("pref_key_enable_popup_bk")) {
			boolean target = prefs.getBoolean("pref_key_enable_popup", true);
			prefs.edit().putBoolean("pref_key_enable_popup_bk", target).commit();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Toolbar wrapping comes first so that it acts on the list view the superclass created.
		// The backup seeding must precede loading values that read it.
		setupToolbar();
		migrateBackupSettings();
		loadPreferences();
		getListView().setDivider(null);
	}


	@Override
    protected Dialog onCreateDialog(int id) {
		if (id == CONFIRM_CLEAR_SEARCH_DIALOG) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.confirm_clear_search_title)
					.setMessage(R.string.confirm_clear_search_text)
					.setPositiveButton(android.R.string.ok, new ClearSearchHistoryListener(this))
					.setNegativeButton(android.R.string.cancel, null)
					.setIconAttribute(android.R.attr.alertDialogIcon).create();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Replaces any items with a single entry whose id 1 onOptionsItemSelected maps to restoring
	 * defaults.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.clear();
		menu.add(0, 1, 0, R.string.restore_default);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				restoreDefaults();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}

	/**
	 * Pairs with the activateApp call in onResume. A logging failure is printed and does not stop
	 * the pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		try {
			AppEventsLogger.deactivateApp(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returning true lets the framework persist the new value under the row's key, while false
	 * rejects the change. The notifications and popup switches are also mirrored into their backup
	 * keys. The new-notification switch shows or cancels that notification right away.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final boolean bValue = (boolean) newValue;
		boolean result = true;
		if (preference == ringtonePreference) {
			updateRingtoneSummary((String) newValue);
		} else if (preference == enableNotificationsPreference) {
			setNotificationsBackup(bValue, this);
		} else if (preference == enablePopupPreference) {
			setPopupBackup(bValue, this);
		} else if (preference == enableSysSmsPreference) {
			ToastUtils.showToast(this, "no completed.");
			setSysSmsBackup(bValue, this);
		} else if (preference == notificationNewPreference) {
			if (bValue) {
				NotificationHelper.showNotification(this);
			} else {
				NotificationHelper.cancelNotification(this);
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The delete limit row edits its own value.
		if (preference == appLockerPreference) {
		} else if (preference == signaturePreference) {
			// Opens the editor dialog; the summary is refreshed only when the user saves.
			Analytics.logEvent("setting_sign_click");
			showSignatureDialog(this);
		}else if (preference == creditsPreference){
			Analytics.logEvent("tf_settings_get_credits");
			// The credits page is a tab of the main screen, which this screen was opened from.
			EventMessenger.post("messenger_jump", ValueBox.of(3));
			finish();
		}


		// Passing every click on lets the framework's default handling run as well.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

    /**
     * The first check ignores the request code. When the system would show no rationale for any of
     * the permissions and they are still not all held, the denial dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean shouldShowRationale = shouldShowRationale(permissions);

        if (!shouldShowRationale) {
            boolean hasPermissions = PermissionUtils.hasPermissions(this, permissions);
            if (!hasPermissions) {
                PermissionDenialHandler.showPermissionDenied(this);
            }
        }

        if (requestCode == permissionRequestCode) {
            boolean hasPermission = PermissionUtils.hasPermissions(this, permissions);
            // On a grant, allowPermission runs before hasPermission. The callback is then dropped,
            // so it fires at most once per request.
            if (hasPermission) {
                if (permissionCallback != null) {
                    permissionCallback.allowPermission();
                    permissionCallback.hasPermission();
                    permissionCallback = null;
                }
            } else if (permissionCallback != null) {
                permissionCallback.noPermission();
                permissionCallback = null;
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * Auto mode, the backup flags and the login state may have changed while the screen was away,
	 * so the dependent rows are re-synced here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			AppEventsLogger.activateApp(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		updateNotificationsToggle();
		updatePopupToggle();
		updateStorageCategoryState();
		updateCreditsVisibility();
	}

	private void updateStorageCategoryState() {
		PreferenceScreen root  = (PreferenceScreen) findPreference("pref_key_root");
		storageCategory.setEnabled(categoryEnabled);
	}

	private void updateCreditsVisibility() {
		// The credits row is shown only while a user is signed in.
		if (User.getInstance().isLoggedIn()) {
			textFunCategory.addPreference(creditsPreference);
		} else {
			textFunCategory.removePreference(creditsPreference);
		}
	}

    /**
     * Rows for auto mode, app locker and system SMS are detached from their categories, but their
     * fields are kept, so the toggle updates and listeners still reach them. The vibrate field
     * becomes null on devices without a vibrator, and loadPreferenceValues checks for that. The
     * storage and notification categories are detached only after values are loaded, because
     * loading uses notificationCategory.
     */
    @SuppressWarnings("deprecation")
	private void loadPreferences() {
		addPreferencesFromResource(R.xml.msg_preferences);
		textFunCategory = (PreferenceCategory) findPreference("pref_key_text_fun_settings");
		generalCategory = (PreferenceCategory) findPreference("pref_key_general_settings");
		storageCategory = (PreferenceCategory) findPreference("pref_key_storage_settings");
		notificationCategory = (PreferenceCategory) findPreference("pref_key_notification_settings");
		smsDeleteLimitPreference = findPreference("pref_key_sms_delete_limit");
		enableNotificationsPreference = (SwitchPreference) findPreference("pref_key_enable_notifications");
		vibratePreference = (SwitchPreference) findPreference("pref_key_vibrate");
		creditsPreference = findPreference("pref_key_text_fun_credits");

		autoModePreference = findPreference("pref_key_auto_mode");
		generalCategory.removePreference(autoModePreference);

		appLockerPreference = findPreference("pref_key_app_locker");
		generalCategory.removePreference(appLockerPreference);

		signaturePreference = findPreference("pref_key_signature");
		notificationNewPreference = (Preference) findPreference("pref_key_notification_new");

		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (null != vibratePreference) {
			if (vibrator == null || !vibrator.hasVibrator()) {
				notificationCategory.removePreference(vibratePreference);
				vibratePreference = null;
			}
		}
		ringtonePreference = (RingtonePreference) findPreference("pref_key_msg_ringtone");
		enablePopupPreference = (SwitchPreference) findPreference("pref_key_enable_popup");
		enableSysSmsPreference = (SwitchPreference) findPreference("pref_key_enable_sys_sms");
		textFunCategory.removePreference(enableSysSmsPreference);

		loadPreferenceValues();
		PreferenceScreen root  = (PreferenceScreen) findPreference("pref_key_root");
		root.removePreference(storageCategory);
		root.removePreference(notificationCategory);
		setChangeListeners();
	}

    /**
     * Falls back to the silent label when the ringer is in silent mode, when the stored value is
     * empty, or when RingtoneManager cannot resolve the URI and returns null. Otherwise the
     * ringtone's own title is used.
     */
    private void updateRingtoneSummary(String ringtoneStr) {
        boolean isSilent = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || TextUtils.isEmpty(ringtoneStr);
		Uri ringtoneUri = isSilent ? null : Uri.parse(ringtoneStr);
		Ringtone ringtone = ringtoneUri == null ? null : RingtoneManager.getRingtone(this, ringtoneUri);

		ringtonePreference.setSummary(ringtone == null ? getResources().getString(R.string.silent_ringtone)
				: ringtone.getTitle(this));
	}

	/**
	 * Read from the AppPrefs store with false as the default, so a fresh install is not in auto
	 * mode.
	 */
	public static boolean isAutoMode(Context context) {
		return AppPrefs.getInstance().getPrefs().getBoolean("pref_auto_mode", false);
	}

	/**
	 * Does nothing for a null or finishing activity. The custom view is only filled after show(),
	 * with the stored signature and the placeholder hint. Saving reads the edit text, stores it
	 * and refreshes the summary.
	 */
	public void showSignatureDialog(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final MaterialDialog dialog;
		MaterialDialog.DialogBuilder builder = new MaterialDialog.DialogBuilder(activity);
		builder.title(R.string.signature_edit_title);
		builder.customView(R.layout.text_in_preview_dialog);
		builder.positiveText(R.string.dialog_save);
		builder.negativeText(R.string.dialog_cancel);
		builder.contentColor(R.color.black_87_alpha);
		builder.autoDismiss(true);
		builder.callback(new MaterialDialog.DialogButtonListener() {
			@Override
			public void onNegative(MaterialDialog dialog) {
			}

			@Override
			public void onPositive(MaterialDialog dialog) {
				EmojiconEditText content = (EmojiconEditText) dialog.getCustomView();
				MessagingPreferenceActivity.this.saveSignature(activity, content.getText().toString());
				MessagingPreferenceActivity.this.updateSignatureSummary();
			}
		});
		dialog = builder.build();
		// Set before show() so the dialog opens centred.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.show();
		EmojiconEditText content = (EmojiconEditText) dialog.getCustomView();
		content.setmEmojiStyle(EmojiUtils.getEmojiStyle(this));
		content.setText(MessagingPreferenceActivity.getSignature(activity));
		content.setHint(R.string.setting_signature_content);
	}

	/**
	 * The previous signature is kept under a second key before the new one is written, and empty
	 * or null values are stored as "". Example: old "Hi", new "" leaves pref_save_sign_content as
	 * "Hi" and pref_sign_content as "".
	 */
	public static void saveSignature(Context context, String signature) {
	    String oldSign = getSignature(context);
        SharedPreferences.Editor editor = AppPrefs.getInstance().getPrefs().edit();
        editor.putString("pref_save_sign_content",
                TextUtils.isEmpty(oldSign) ? "": String.valueOf(oldSign));
		editor.putString("pref_sign_content", TextUtils.isEmpty(signature) ? "" : String.valueOf(signature));
		editor.commit();
	}

	/**
	 * Returns "" when no signature was ever saved.
	 */
	public static String getSignature(final Context context) {
		return AppPrefs.getInstance().getPrefs().getString("pref_sign_content" , "");
	}

	/**
	 * Defaults to true when migrateBackupSettings has not yet seeded the key.
	 */
	public static boolean isNotificationsBackupEnabled(final Context context) {
        return AppPrefs.getInstance().getPrefs().getBoolean("pref_key_enable_notifications_bk", true);
	}

	public static void setNotificationsBackup(final boolean value, final Context context) {
		@SuppressWarnings("deprecation")
		SharedPreferences.Editor editor = AppPrefs.getInstance().getPrefs().edit();
		editor.putBoolean("pref_key_enable_notifications_bk", value);
		editor.commit();
	}

	/**
	 * Defaults to true when the popup backup key has not been seeded.
	 */
	public static boolean isPopupBackupEnabled(Context context) {
		return AppPrefs.getInstance().getPrefs().getBoolean("pref_key_enable_popup_bk", true);
	}

	public static void setPopupBackup(final boolean value, final Context context) {
		@SuppressWarnings("deprecation")
		SharedPreferences.Editor editor = AppPrefs.getInstance().getPrefs().edit();
		editor.putBoolean("pref_key_enable_popup_bk", value);
		editor.commit();
	}

	/**
	 * Written when the system SMS switch changes.
	 */
	public static void setSysSmsBackup(final boolean value, final Context context) {
		@SuppressWarnings("deprecation")
		SharedPreferences.Editor editor = AppPrefs.getInstance().getPrefs().edit();
		editor.putBoolean("pref_key_enable_sys_sms_bk", value);
		editor.commit();
	}

	/**
	 * True as soon as any one permission needs a rationale; an empty array gives false.
	 */
	private boolean shouldShowRationale(String[] permissions) {
		boolean result = false;
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void refreshVibrateState() {
	}

	final void refreshSmsState() {
	}

	/** Clears the recent message searches. */
	private static final class ClearSearchHistoryListener implements DialogInterface.OnClickListener {
		private final Context context;

		ClearSearchHistoryListener(Context context) {
			// The application context is held so the dialog's listener does not keep the activity
			// alive.
			this.context = context.getApplicationContext();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Registered only as the positive button, so this runs when OK is pressed.
			RecentSuggestions.getInstance().getSuggestions(context).clearHistory();
		}
	}
}

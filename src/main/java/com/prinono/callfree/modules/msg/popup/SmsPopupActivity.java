/*
 * Shows an incoming SMS as a dialog-styled popup over the lock screen. It wakes the screen briefly
 * and lifts the keyguard so the user can read, reply to, forward, delete or dismiss the message.
 * onCreate and onNewIntent build a PopupMessageData from the intent extras and push it into the
 * SmsPager, which holds the queue of shown messages. Each action works on the pager's active
 * message, hands the real work to SmsPopupUtilsService through
 * WakefulIntentService.startWakefully, then removes that page and closes the popup when none
 * remain. A PopupHandler re-enables the keyguard three seconds after creation, and a receiver that
 * is registered only while resumed lets the service drop the current page after a quick reply.
 */
package com.prinono.callfree.modules.msg.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import base.common.util.EventLogger;
import base.common.util.Logger;

import call.free.international.phone.call.R;

import com.common.firebase.database.CommonUser;
import com.common.theme.ThemeCompatUtil;
import com.common.twilio.TwilioManager;
import com.facebook.appevents.AppEventsLogger;
import com.prinono.callfree.modules.auto.mode.AutoModeController;
import com.prinono.callfree.modules.msg.data.ContactInfo;
import com.prinono.callfree.modules.views.LocalQuickContactBadge;
import com.prinono.callfree.utils.AccountLogger;
import com.prinono.callfree.utils.AppInitializer;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.BitmapUtil;
import com.prinono.callfree.utils.DialogUtils;

public class SmsPopupActivity extends Activity implements OnClickListener {

	/**
	 * Screen-bright lock taken on arrival; each acquireWakeLock call replaces it with a new lock,
	 * and releaseWakeLock sets it back to null.
	 */
	PowerManager.WakeLock wakeLock;
	KeyguardManager keyguardManager;
	/**
	 * Non-null only while disableKeyguard has lifted the keyguard; releaseKeyguard re-enables the
	 * keyguard and clears this field.
	 */
	KeyguardLock keyguardLock;
	ViewGroup popupWindow;
	View quickOpr;
	View quickReplyEntry;
	private FrameLayout forwardReplyDeleteLayout;
	private FrameLayout contentLayout;

	Button closeButton;
	Button dropButton;
	Button forwardButton;
	Button replyButton;

	LocalQuickContactBadge contactPhoto;
	/**
	 * Static, so every instance of the activity shares it; loadAvatar overwrites it on each
	 * updateContactPhoto call.
	 */
	private static Drawable avatarDrawable;
	TextView contactName;
	EditText replyEditText;
	ImageButton sendButton;
	SmsPager smsPager;
	TextView indicator;
	/**
	 * Contact for the first message's address, looked up once in onCreate; onNewIntent does not
	 * change it, so the avatar stays that of the first sender.
	 */
	ContactInfo message;

	View contactInfo;

	/**
	 * acquireWakeLock returns without doing anything while this is false.
	 */
	boolean wakeLockEnabled = true;
	PopupHandler handler;

	/**
	 * Created with the activity, registered in onResume and unregistered in onPause, so it reacts
	 * to hide broadcasts only while the popup is in the foreground.
	 */
	HideReceiver hideReceiver = new HideReceiver();

	@SuppressLint("InlinedApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first because the end of onCreate posts a delayed message to it.
		handler = new PopupHandler(getMainLooper());

		// init window
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Lets the window appear above the lock screen and turn the screen on, and asks the system
		// to dismiss a keyguard that is not secure.
		getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		AppInitializer.init(this);

		// The theme is chosen before setContentView so that the locked-screen style applies to the
		// inflated layout.
		if (isKeyguardRestricted()) {
			setTheme(R.style.dialog_theme_lock);
		}

		setContentView(R.layout.sms_popup_dialog);

		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The popup is 80% of the display width; for example, a 1080 px wide display gives 864 px.
		lp.width = (int) (display.getWidth() * 0.8);

		getWindow().setAttributes(lp);
		// initViews must run before showMessage, which writes into contactName and smsPager.
		initViews();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		PopupMessageData newMessage = new PopupMessageData(getApplicationContext(), bundle);

		newMessage.loadData();
		message = ContactInfo.get(newMessage.getAddress(), false);
		showMessage(newMessage);

		// The screen is held bright for 3000 ms, and the same 3000 ms delay then posts message 0,
		// which re-enables the keyguard through PopupHandler.
		acquireWakeLock(3000);
		disableKeyguard();

		handler.sendEmptyMessageDelayed(0, 3000);
	}

	@Override
    protected void onDestroy() {
		// Dropping pending messages keeps the handler from touching the keyguard after the
		// activity is gone.
		handler.removeCallbacksAndMessages(null);
		releaseWakeLock();
		releaseKeyguard();
		// Dismisses a credit dialog still showing so it does not outlive the activity's window; an
		// IllegalStateException from dismiss is only logged.
		if (dialog != null && dialog.isShowing()) {
            try {
				dialog.dismiss();
			}
			catch (IllegalStateException e) {
                Logger.e(SmsPopupActivity.class.getSimpleName(), "Cannot hide dialog.");
			}
		}
        super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the popup directly, without marking the active message read; any other key
		// returns false and is not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return false;
	}

	/**
	 * Runs when another message arrives while the popup already exists; the new message is
	 * appended to the pager instead of opening a second popup.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();

		PopupMessageData newMessage = new PopupMessageData(getApplicationContext(), bundle);
		newMessage.loadData();

		showMessage(newMessage);
	}

	@Override
    protected void onPause() {
		super.onPause();
		try {
			AppEventsLogger.deactivateApp(this);
		} catch (Exception e) {

			e.printStackTrace();
		}

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that case is only logged.
		try {
            unregisterReceiver(hideReceiver);
        } catch (IllegalArgumentException e) {
            // dummy for this receiver has not register
			Logger.e("", " unregisterReceiver IllegalArgumentException " + e.getMessage());
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		try {
			AppEventsLogger.activateApp(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// hide receiver for hide
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.prinono.callfree.modules.msg.popup.hide");
		// Paired with the unregister in onPause; the service sends this action after a quick
		// reply.
		registerReceiver(hideReceiver, filter);
	}

	/**
	 * Takes a screen-bright lock that also wakes the screen, timed so that it frees itself after
	 * duration ms even if releaseWakeLock never runs.
	 */
	private void acquireWakeLock(int duration) {
		if (!wakeLockEnabled) {
			return;
		}
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				SmsPopupActivity.class.getCanonicalName());
		// Not reference counted, so a single release frees the lock however many times it was
		// acquired.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(duration);

	}

	private void releaseWakeLock() {
		// The isHeld check skips releasing a lock whose timeout has already expired.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Reports a locked device if any check available on the running API level says so: API 22 and
	 * up also use isDeviceLocked, API 16 and up use the secure and locked checks, and older levels
	 * use only inKeyguardRestrictedInputMode. The manager is fetched lazily and cached until
	 * releaseKeyguard clears it.
	 */
	private boolean isKeyguardRestricted() {
		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) getSystemService("keyguard");
		}
		if (VERSION.SDK_INT >= 22) {
			return keyguardManager.isKeyguardSecure() || keyguardManager.isDeviceLocked()
					|| keyguardManager.isKeyguardLocked()
					|| keyguardManager.inKeyguardRestrictedInputMode();
		} else if (VERSION.SDK_INT >= 16) {
			return keyguardManager.isKeyguardSecure() || keyguardManager.isKeyguardLocked()
					|| keyguardManager.inKeyguardRestrictedInputMode();
		} else {
			return keyguardManager.inKeyguardRestrictedInputMode();
		}
	}

	private void disableKeyguard() {
		// A keyguard lock is created only when the keyguard is currently restricting; otherwise
		// keyguardLock stays null and releaseKeyguard does nothing.
		if (isKeyguardRestricted()) {
			keyguardLock = keyguardManager.newKeyguardLock(SmsPopupActivity.class.getCanonicalName());
			keyguardLock.disableKeyguard();
		}
	}

	private void releaseKeyguard() {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
			// Clearing the manager as well makes the next isKeyguardRestricted call fetch a new
			// instance.
			keyguardManager = null;
		}
	}

	private void showDeleteDialog(){
		// Reuses a generic two-button layout: the view with id like_us_yes becomes the
		// confirm-delete button and like_us_nope becomes the cancel button.
		View mDialogLayout = LayoutInflater.from(this).inflate(R.layout.like_us_dialog, null);
		final TextView delete = (TextView) mDialogLayout.findViewById(R.id.like_us_nope);
		final TextView negative = (TextView)mDialogLayout.findViewById(R.id.like_us_yes);
		TextView title = (TextView)mDialogLayout.findViewById(R.id.like_us_title);
		TextView message = (TextView)mDialogLayout.findViewById(R.id.like_us_message);
		title.setText(R.string.confirm_dialog_title);
		message.setText(R.string.confirm_delete_message);
		negative.setText(R.string.confirm_to_delete);
		delete.setText(R.string.cancel_from_delete);

		final Dialog dialog = AppUtils.showCustomDialog(this, mDialogLayout);
		// Both listeners receive the activity and the dialog they belong to.
		negative.setOnClickListener(new DeleteConfirmClickListener(this, dialog));
		delete.setOnClickListener(new DeleteCancelClickListener(this, dialog));
	}

	private void markMessageRead() {
		// The service marks the message read in the background; the page is removed right away
		// without waiting for it.
		Intent service = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
		service.setAction("com.prinono.callfree.ACTION_MARK_MESSAGE_READ");
		service.putExtras(smsPager.getActiveMessage().toBundle());
		WakefulIntentService.startWakefully(getApplicationContext(), service);
		finishIfLastMessage();
	}

	private void forwardMessage() {
		Intent service = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
		service.setAction("com.prinono.callfree.ACTION_FORWARD");
		service.putExtras(smsPager.getActiveMessage().toBundle());
		WakefulIntentService.startWakefully(getApplicationContext(), service);
		finishIfLastMessage();
	}

	final void finishIfLastMessage() {
		// removeCurrentMessage drops the active page. RESULT_INVALID closes the popup, and any
		// other result keeps it open on the remaining pages.
		int pagerResult = smsPager.removeCurrentMessage();
		if (pagerResult == SmsPager.RESULT_INVALID) {
			closeActivity();
		}
	}

	void showMessage(PopupMessageData messageData) {
		showMessageInfo(messageData, true);
	}

	void showMessageInfo(PopupMessageData messageData, boolean addMessage) {
		contactName.setText(messageData.getContactName());

		// When AutoModeController hides the operations, bottom padding is added so the content
		// does not sit flush against the edge of the dialog.
		if (AutoModeController.shouldHideOperations(SmsPopupActivity.this, messageData.getSenderId())) {
			forwardReplyDeleteLayout.setVisibility(View.GONE);
			int padding = getResources().getDimensionPixelOffset(R.dimen.padding_large);
			contentLayout.setPadding(0, 0, 0, padding);
		} else {
			contentLayout.setPadding(0, 0, 0, 0);
			forwardReplyDeleteLayout.setVisibility(View.VISIBLE);
		}

		if (messageData.getContactName().equals(messageData.getAddress())) {
			contactName.setText(messageData.getAddress());
		} else {
			contactName.setText(messageData.getContactName());
		}

		// When addMessage is false, only the header is refreshed; showMessage always passes true.
		if (addMessage) {
			smsPager.addMessage(messageData);
		}
	}

	void initViews() {
		popupWindow = (ViewGroup) findViewById(R.id.sms_popup_window);
		quickOpr = (View) findViewById(R.id.QuickOpr);
		quickReplyEntry = findViewById(R.id.QuickReplyEntryLinearLayout);

		forwardReplyDeleteLayout = (FrameLayout) findViewById(R.id.forward_reply_delete_layout);
		contentLayout = (FrameLayout) findViewById(R.id.content_layout);

		closeButton = (Button) findViewById(R.id.quickly_close);
		closeButton.setOnClickListener(this);

		dropButton = (Button) findViewById(R.id.opr_drop);
		dropButton.setOnClickListener(this);

		forwardButton = (Button) findViewById(R.id.opr_forward);
		forwardButton.setOnClickListener(this);

		replyButton = (Button) findViewById(R.id.opr_reply);
		replyButton.setOnClickListener(this);

		contactPhoto = (LocalQuickContactBadge) findViewById(R.id.contact_photo);
		contactName = (TextView) findViewById(R.id.contact_name);
		replyEditText = (EditText) findViewById(R.id.QuickReplyEditText);
		SharedPreferences prefs = AppPreferences.getInstance().getPreferences();
		String sign = prefs.getString("pref_sign_content", "");
		if (!TextUtils.isEmpty(sign)) {
			// The signature is put after a leading newline, so the typed reply goes on the empty
			// first line above it.
			replyEditText.setText("\n" + sign);
		}
		sendButton = (ImageButton) findViewById(R.id.send_button);
		sendButton.setOnClickListener(this);
		// Send starts disabled, even when a signature has been filled in.
		sendButton.setEnabled(false);
		replyEditText.addTextChangedListener(new ReplyTextWatcher(this));

		smsPager = (SmsPager) findViewById(R.id.sms_content);
		smsPager.setSmsChangeListener(new SmsChangeListener(this));

		indicator = (TextView) findViewById(R.id.sms_indicator);

		contactInfo = findViewById(R.id.contact_info);
		contactInfo.setOnClickListener(new ContactInfoClickListener(this));

		updateContactPhoto();
	}

	final boolean canSendReply() {
		String replyText = replyEditText.getText().toString();
		// Needs text that is not empty and that AppUtils.isInvalidMessage does not reject.
		return !TextUtils.isEmpty(replyText) && !AppUtils.isInvalidMessage(this, replyText);
	}

	// 2 shows the operation buttons, 1 shows the quick reply entry
	void setQuickOprMode(int mode) {
		// Uses INVISIBLE so the hidden view keeps its layout space; any mode other than 1 or 2
		// leaves both views as they are.
		if (2 == mode) {
			quickReplyEntry.setVisibility(View.INVISIBLE);
			quickOpr.setVisibility(View.VISIBLE);
		}
		else if (1 == mode) {
			quickOpr.setVisibility(View.INVISIBLE);
			quickReplyEntry.setVisibility(View.VISIBLE);
		}
	}

	void showPageIndicator(int count, int currentPage) {
		// Set page indicator
		StringBuilder builder = new StringBuilder();
		// currentPage is zero-based: count 3 with currentPage 0 shows "1/3".
		builder.append(currentPage + 1);
		builder.append("/");
		builder.append(count);

		indicator.setText(builder.toString());
	}

	private void loadAvatar() {
		// A contact whose number matches the conv_noti_name string gets the team avatar; if that
		// drawable comes back null, it falls through to the default avatar.
		if (message != null && getResources().getString(R.string.conv_noti_name).equalsIgnoreCase(message.getNumber())) {
			avatarDrawable = getResources().getDrawable(R.drawable.ic_team_head);
			if (avatarDrawable != null) {
				return;
			}
		}
		SharedPreferences prefs = AppPreferences.getInstance().getPreferences();
		String pkg = prefs.getString("keyboard_theme_pkg", "");
		// With no theme package stored, the app's own default head is used; otherwise the theme
		// package's msg_default_head drawable is used.
		if (pkg.equals("")) {
			avatarDrawable = getResources().getDrawable(R.drawable.ic_default_head_big);
		} else {
			avatarDrawable = ThemeCompatUtil.getDrawable(this, pkg, "msg_default_head");

		}
	}

	private void updateContactPhoto() {
		loadAvatar();
		Drawable avatar = avatarDrawable;
		if (message != null) {
			// When the contact has no stored avatar bytes, the default drawable is rendered to
			// bytes and stored on the contact, and the temporary bitmap is recycled.
			if (message.getAvatarData() == null) {
				Bitmap bitmap = BitmapUtil.drawableToBitmap(avatar);
				byte[] photoBytes = BitmapUtil.bitmapToBytes(bitmap);
				message.setAvatarData(photoBytes);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}

			// The default drawable is passed as a fallback to getAvatar.
			avatar = message.getAvatar(this, avatarDrawable);

			// The badge links to the stored contact URI when one exists; otherwise it is looked up
			// by phone number.
			if (message.existsInDatabase()) {
				contactPhoto.assignContactUri(message.getUri());
			}
			else {
				contactPhoto.assignContactFromPhone(message.getNumber(), true);
			}
		}
		else {
			contactPhoto.assignContactUri(null);
		}

		contactPhoto.setImageDrawable(avatar);
		contactPhoto.setVisibility(View.VISIBLE);
	}

	private void sendQuickReply(String reply) {
		// Credit is checked against the price for the active message's address before anything
		// else. When the balance is short, hasEnoughCredit shows a dialog and nothing is sent or
		// removed.
		if (!hasEnoughCredit(this, AppUtils.getSmsPrice(smsPager.getActiveMessage().getAddress()))) {
			return;
		}
		if (!TextUtils.isEmpty(reply) && reply.length() > 0) {
			Intent service = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
			service.setAction("com.prinono.callfree.ACTION_QUICK_REPLY");
			service.putExtras(smsPager.getActiveMessage().toBundle());
			service.putExtra("com.prinono.callfree.EXTRAS_QUICKREPLY", reply);
			WakefulIntentService.startWakefully(getApplicationContext(), service);

			// The page is removed at once; the service sends the hide broadcast after it has sent
			// the reply.
			finishIfLastMessage();
		}

	}

	void closeActivity() {
		finish();
	}

	/**
	 * Holds the latest credit dialog so that onDestroy can dismiss it.
	 */
	private Dialog dialog;
	public boolean hasEnoughCredit(final Activity activity, double needMoney) {
		double userMoney = CommonUser.getCurrentUser().getDollars();
		// An equal balance counts as enough; for example, a balance of 0.05 against a price of
		// 0.10 returns false and shows the dialog.
		boolean isEnough = userMoney >= needMoney;
		if (!isEnough) {
			dialog = DialogUtils.createCreditDialog(activity, needMoney, 0);
			dialog.setOnDismissListener(new CreditDialogDismissListener(this));
			dialog.show();
		}
		return isEnough;
	}
	// Handler for handling timeouts
	class PopupHandler extends Handler {

		PopupHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
			// Within this class only message 0 is posted, from onCreate.
			switch (msg.what) {
			// Release keyguard lock
			case 0:
				releaseKeyguard();
				break;

			// Disable keyguard lock
			case 1:
				disableKeyguard();
				break;

			// Keep screen on
			case 2:
				acquireWakeLock(3000);
				break;

			// Release screen on
			case 3:
				releaseWakeLock();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.opr_reply:
				// The reply button only switches the bar to the entry field; the actual send comes
				// from send_button.
				setQuickOprMode(1);
				break;

			case R.id.opr_forward:
				forwardMessage();
				break;

			case R.id.opr_drop:
				showDeleteDialog();
				break;

			case R.id.quickly_close:
				markMessageRead();
				break;

			case R.id.send_button:
				// When the user is not logged in, only an event is logged and nothing is sent.
				if (!AppUtils.isLoggedIn(this)) {
					String event = "pop_send_sms_call_login";
					EventLogger.logEvent(this, event);
					return;
				}

				if (!TwilioManager.getInstance().isTokenValid()) {
					// A token refresh is requested, but the send goes ahead without waiting for
					// it.
					AccountLogger.refreshTwilioToken();
				}
				String message = replyEditText.getText().toString();
				sendQuickReply(message);
				break;

			default:
				break;
		}
	}

	// Receiver for hide message
	class HideReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Removes the current page and closes the popup if that page was the last one.
			if (action.equals("com.prinono.callfree.modules.msg.popup.hide")) {
				finishIfLastMessage();
			}
		}
	}
}

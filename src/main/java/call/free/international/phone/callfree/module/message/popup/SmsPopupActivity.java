/*
 * Shows incoming SMS in a popup window that can stand over the lock screen, where the user pages
 * through messages and marks them read, deletes, forwards or quick-replies. Each action packs the
 * pager's active message into an intent, hands it to SmsPopupUtilsService through the wakeful
 * send, then removes that page; once the pager reports it is empty, the activity finishes.
 * onCreate wakes the screen with a 3-second wake lock, disables a secured keyguard and posts a
 * delayed handler message that re-enables it after 3 seconds; onDestroy releases both. A receiver
 * registered between onResume and onPause removes the active page when the service broadcasts that
 * a quick reply went out.
 */
package call.free.international.phone.callfree.module.message.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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

import androidx.core.content.ContextCompat;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.activity.PushViewActivity;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.module.widgets.LocalQuickContactBadge;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.Logger2;
import call.free.international.phone.callfree.tools.PreferenceHelper;
import call.free.international.phone.callfree.tools.dao.data.RateDatabaseManager;

import app.util.image.BitmapUtils;

import app.messaging.Contact;
import messaging.Conversation;

import app.message.model.IncomingMessage;

import theme.EmojiPackLoader;

import util.DateFormatter;

public class SmsPopupActivity extends PermissionActivity implements
        OnClickListener {

    /**
     * Static, so it is shared by every instance; loadAvatar overwrites it each time bindMessage
     * runs.
     */
    private static Drawable contactAvatar;
    EditText quickReplyEdit;
    ImageButton sendButton;
    KeyguardLock keyguardLock;
    /**
     * When false, acquireWakeLock returns at once and the screen is not woken.
     */
    boolean wakeLockEnabled = true;
    WakeLock wakeLock;
    PopupHandler handler;
    HideReceiver hideReceiver = new HideReceiver();
    LocalQuickContactBadge contactPhoto;
    TextView smsIndicator;
    SmsPager smsPager;
    KeyguardManager keyguardManager;
    TextView contactName;
    /**
     * Sender contact of the message that started the activity, looked up in onCreate; bindMessage
     * reads it for the avatar and photo, and onNewIntent does not replace it.
     */
    Contact message;
    ViewGroup popupWindow;
    View quickOprView;
    View quickReplyEntry;
    Button dropButton;
    Button forwardButton;
    Button replyButton;
    Button closeButton;
    View contactInfo;
    /**
     * Holds the low-balance dialog from checkCredits so onDestroy can dismiss it if it is still
     * showing.
     */
    private Dialog dialog;
    private FrameLayout forwardReplyDeleteLayout;
    private FrameLayout contentLayout;


    /**
     * Disable the keyguard from being shown immediately, but only if the phone
     * is secured or locked
     */
    private void disableKeyguardIfLocked() {
        // A keyguard lock is created only when the keyguard counts as secured; otherwise
        // keyguardLock is left untouched and releaseKeyguard has nothing to undo.
        if (isKeyguardSecured()) {
            keyguardLock = keyguardManager.newKeyguardLock(getClass().getCanonicalName());
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * Check if the keyguard is secured or currently locked.
     *
     * @return true if the keyguard is secure or locked
     */
    private boolean isKeyguardSecured() {
        // Fetched lazily; releaseKeyguard clears it, so the next call fetches it again.
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        }

        boolean locked;

        // Any single condition being true counts as locked, so a device with a secure keyguard
        // counts even while it is unlocked; isDeviceLocked is only queried from API 22.
        if (Build.VERSION.SDK_INT >= 22) {
            locked = keyguardManager.isKeyguardSecure() || keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked() || keyguardManager.inKeyguardRestrictedInputMode();
        } else {
            locked = keyguardManager.isKeyguardSecure() || keyguardManager.isKeyguardLocked() || keyguardManager.inKeyguardRestrictedInputMode();
        }

        return locked;
    }

    private void acquireWakeLock(int timeout) {
        // Check if feature is enabled
        if (!wakeLockEnabled)
            return;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes the bright-screen lock turn the screen on as it is acquired.
        WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getCanonicalName());
        // Not reference counted, so one release ends it however often it was acquired, and the
        // timeout releases it on its own, e.g. 3000 ms after onCreate.
        wl.setReferenceCounted(false);
        wl.acquire(timeout);
        // A lock already stored in this field is not released here; it ends at its own timeout.
        wakeLock = wl;
    }

    private void showDeleteConfirm() {

        // Reuses the like-us dialog layout, relabelling its title, message and both buttons for a
        // delete confirmation.
        View likeUsView = LayoutInflater.from(this).inflate(R.layout.like_us_dialog, null);
        TextView noView = likeUsView.findViewById(R.id.like_us_nope);
        TextView yesView = likeUsView.findViewById(R.id.like_us_yes);
        TextView likeUsTitleView = likeUsView.findViewById(R.id.like_us_title);
        TextView likeUsMessageView = likeUsView.findViewById(R.id.like_us_message);
        likeUsTitleView.setText(R.string.confirm_dialog_title);
        likeUsMessageView.setText(R.string.confirm_delete_message);
        yesView.setText(R.string.confirm_to_delete);
        noView.setText(R.string.cancel_from_delete);
        final Dialog confirmDialog = DialogUtils.showFullWidthDialog(SmsPopupActivity.this, likeUsView);
        yesView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete runs on the service's worker thread; the page is removed right away
                // without waiting for it.
                Intent intent = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
                intent.setAction("com.prinono.callfree.ACTION_DELETE_MESSAGE");
                intent.putExtras(smsPager.getActiveMessage().toBundle());
                PopupWakefulService.sendWakefulIntent(getApplicationContext(), intent);
                closeIfLastMessage();
                confirmDialog.dismiss();
            }
        });

        noView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Forwarding itself happens in the service through IncomingMessage.forward; the popup drops
     * the page at once.
     */
    private void forwardMessage() {
        Intent intent = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
        intent.setAction("com.prinono.callfree.ACTION_FORWARD");
        intent.putExtras(smsPager.getActiveMessage().toBundle());
        PopupWakefulService.sendWakefulIntent(getApplicationContext(), intent);
        closeIfLastMessage();
    }

    /**
     * @return true if the reply is not empty and not only the signature
     */
    private boolean isReplyValid() {
        // The edit box is prefilled with a newline and the signature in initViews, so text that is
        // only the signature counts as invalid and keeps send disabled until the user types
        // something.
        String replyContent = quickReplyEdit.getText().toString();
        return !TextUtils.isEmpty(replyContent)&&
                !CommonTools.isSignatureOnly(SmsPopupActivity.this, replyContent);

    }

    private void releaseKeyguard() {
        // Acts only when disableKeyguardIfLocked created a lock; clearing keyguardManager as well
        // makes isKeyguardSecured fetch a fresh manager next time.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
            keyguardManager = null;
        }
    }

    /**
     * Reached from the close button: closing marks the active message read and removes its page,
     * and the activity finishes only if that page was the last one.
     */
    private void markMessageRead() {
        Intent intent = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
        intent.setAction("com.prinono.callfree.ACTION_MARK_MESSAGE_READ");
        intent.putExtras(smsPager.getActiveMessage().toBundle());
        PopupWakefulService.sendWakefulIntent(getApplicationContext(), intent);
        closeIfLastMessage();
    }

    private void releaseWakeLock() {
        // Once the timeout has expired isHeld is false, so nothing is released and the field keeps
        // its reference.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void sendQuickReply(String message) {

        // The price is looked up by the sender address; when credits are not strictly greater than
        // it, checkCredits shows the low-balance dialog and nothing is sent, e.g. credits 0.05
        // against a price of 0.05 is refused.
        if (SmsPopupActivity.this.checkCredits(SmsPopupActivity.this, RateDatabaseManager.getMsgPrice(smsPager.getActiveMessage().getFromAddress()))) {
            if (!TextUtils.isEmpty(message) && message.length() > 0) {
                Intent intent = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
                intent.setAction("com.prinono.callfree.ACTION_QUICK_REPLY");
                intent.putExtras(smsPager.getActiveMessage().toBundle());
                intent.putExtra("com.prinono.callfree.EXTRAS_QUICKREPLY", message);
                PopupWakefulService.sendWakefulIntent(getApplicationContext(), intent);
                // The page is removed by the hide broadcast the service sends once the reply is
                // queued.
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view id; the reply button only swaps panels, while the send
        // button sends.
        switch (v.getId()) {
            case R.id.quickly_close:

                markMessageRead();
                break;

            case R.id.opr_drop:
                showDeleteConfirm();

                break;

            case R.id.opr_forward:

                forwardMessage();
                break;

            case R.id.opr_reply:

                switchQuickPanel(1);
                break;

            case R.id.send_button:

                // With no logged-in user the login flow starts and this press sends nothing.
                if (!User.getInstance().isLoggedIn()) {
                    User.getInstance().login(SmsPopupActivity.this);
                } else {
                    sendQuickReply(quickReplyEdit.getText()
                            .toString());
                }

                break;

            default:
                break;
        }
    }

    private void closeIfLastMessage() {
        // removeActiveMessage returns a result code; only RESULT_EMPTY, meaning no pages are left,
        // finishes the activity.
        if (smsPager.removeActiveMessage() == (SmsPager.RESULT_EMPTY)) {
            closeDialog();
        }
    }


    // 1 shows the quick reply entry, 2 shows the operation buttons
    void switchQuickPanel(int next) {
        // Values other than 1 and 2 leave both views as they were; INVISIBLE rather than GONE
        // keeps the space each view takes in the layout.
        if (2 == next) {
            quickReplyEntry.setVisibility(View.INVISIBLE);
            quickOprView.setVisibility(View.VISIBLE);
        } else if (1 == next) {
            quickOprView.setVisibility(View.INVISIBLE);
            quickReplyEntry.setVisibility(View.VISIBLE);
        }
    }

    void initViews() {
        popupWindow = findViewById(R.id.sms_popup_window);

        quickOprView = findViewById(R.id.QuickOpr);
        quickReplyEntry = findViewById(R.id.QuickReplyEntryLinearLayout);

        forwardReplyDeleteLayout = (FrameLayout) findViewById(R.id.forward_reply_delete_layout);
        contentLayout = (FrameLayout) findViewById(R.id.content_layout);
        closeButton = (Button) findViewById(R.id.quickly_close);
        closeButton.setOnClickListener(this);


        dropButton = findViewById(R.id.opr_drop);
        dropButton.setOnClickListener(this);

        forwardButton = findViewById(R.id.opr_forward);
        forwardButton.setOnClickListener(this);

        replyButton = findViewById(R.id.opr_reply);
        replyButton.setOnClickListener(this);

        contactPhoto = findViewById(R.id.contact_photo);
        contactName = findViewById(R.id.contact_name);
        quickReplyEdit = findViewById(R.id.QuickReplyEditText);
        // The signature goes after a leading newline, leaving the first line of the box for the
        // reply text.
        String signContent = PreferenceHelper.getInstance().getString("pref_sign_content", "");
        if (!TextUtils.isEmpty(signContent)) {
            quickReplyEdit.setText("\n" + signContent);
        }
        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
        // Starts disabled because the prefilled signature was set before the watcher below was
        // added, so it never triggered a check; every later edit re-runs isReplyValid.
        sendButton.setEnabled(false);
        quickReplyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (isReplyValid()) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });
        smsPager = findViewById(R.id.sms_content);
        // On each page change the header and the indicator are refreshed and the panel goes back
        // to the operation buttons, hiding any open reply entry.
        smsPager.setSmsChangeListener(new SmsPager.OnSmsChangeListener() {

            @Override
            public void onPageChanged(IncomingMessage currentMessage, int total, int position) {

                displayMessage(currentMessage, false);
                updateIndicator(total, position);
                switchQuickPanel(2);
            }

            @Override
            public void onMessageClicked(IncomingMessage currentMessage, int position) {


                Intent intent;
                long threadId = currentMessage.getThreadId();
                // Push threads open PushViewActivity, with the thread URI attached only for a
                // non-negative thread id; all other threads open the compose screen. The popup
                // then finishes.
                if (DateFormatter.isPushMessage(SmsPopupActivity.this, currentMessage.getThreadId())) {
                    intent = new Intent(SmsPopupActivity.this, PushViewActivity.class);
                    if (threadId > -1) {
                        intent.setData(Conversation.uriForThread(threadId));
                    }
                } else {
                    intent = ComposeMessageActivity.createIntent(SmsPopupActivity.this, threadId);
                }
                startActivitySafely(SmsPopupActivity.this, intent);
                closeDialog();
            }
        });

        smsIndicator = findViewById(R.id.sms_indicator);

        contactInfo = findViewById(R.id.contact_info);
        contactInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent;
                // Same routing as onMessageClicked, applied to the pager's active message.
                long threadId = smsPager.getActiveMessage().getThreadId();
                if (DateFormatter.isPushMessage(SmsPopupActivity.this, threadId)) {
                    intent = new Intent(SmsPopupActivity.this, PushViewActivity.class);
                    if (threadId > -1) {
                        intent.setData(Conversation.uriForThread(threadId));
                    }
                } else {
                    intent = ComposeMessageActivity.createIntent(SmsPopupActivity.this, threadId);
                }
                startActivitySafely(SmsPopupActivity.this, intent);
                closeDialog();
            }
        });
    }

    /**
     * Only guards against a null intent; any exception from startActivity still propagates.
     */
    private static void startActivitySafely(Context context, Intent intent) {
        if (intent == null) return;
        context.startActivity(intent);
    }

    /**
     * position is zero-based, so position 0 of 3 messages shows "1/3".
     */
    void updateIndicator(int amount, int position) {
        StringBuilder indicator = new StringBuilder();
        indicator.append(position + 1);
        indicator.append("/");
        indicator.append(amount);
        smsIndicator.setText(indicator.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup handler
        handler = new PopupHandler(getMainLooper());

        // Setup window
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Setup keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Logger2.logWarning(">>>⚠️注意⚠️<<<","##########################################################");
        Logger2.logWarning(">>>⚠️注意⚠️<<<","## 2020/7/29 6:26 PM");
        Logger2.logWarning(">>>⚠️注意⚠️<<<","## SmsPopupActivity --> 144");
        Logger2.logWarning(">>>⚠️注意⚠️<<<","##########################################################");


        // Check if the phone is currently locked, if so let the dialog stand
        // on top of default keyguard
        if (isKeyguardSecured()) {
            // The lock-screen dialog theme is applied before setContentView so the layout is
            // inflated with it.
            setTheme(R.style.dialog_theme_lock);
        }

        setContentView(R.layout.sms_popup_dialog);

        // The window is 80% of the display width, truncated to whole pixels, e.g. a 1080 px
        // display gives 864.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = (int) (display.getWidth() * 0.80);
        getWindow().setAttributes(layoutParams);

        // Views must exist before showMessage below adds the first page to the pager.
        initViews();

        // Get extras from intent
        Bundle extras = null;

        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }

        // Check for extras, if none found finish activity
        if (extras == null) {
            // No message bundled!
            finish();
            // Returning here skips the wake lock and keyguard handling, so an activity started
            // without extras changes neither.
            return;
        }

        // Get message from extras
        IncomingMessage message = new IncomingMessage(getApplicationContext(), extras);
        message.loadMessageId();
        // The sender contact is looked up from the first message only; bindMessage draws the
        // avatar from it.
        this.message = Contact.lookupByAddress(message.getFromAddress(), false);
        bindMessage();
        // Display message
        showMessage(message);

        // The wake lock and the delayed keyguard message both use 3000 ms, so the screen stays on
        // and the keyguard stays disabled for about the same window.
        acquireWakeLock(3000);
        // Disable the keyguard now and re-enable it after the timeout
        disableKeyguardIfLocked();
        // Despite its name, this message's handler case calls releaseKeyguard, which re-enables
        // the keyguard.
        handler.sendEmptyMessageDelayed(PopupHandler.MSG_ID_DISMISS_KEYGUARD, 3000);
    }

    void showMessage(IncomingMessage message) {

        // reset is true so the message is appended to the pager; page changes call displayMessage
        // with false so no page is added twice.
        displayMessage(message, true);
    }


    void displayMessage(IncomingMessage message, boolean reset) {

        // Setup content
        contactName.setText(message.getContactName());
        // Push threads hide the forward/reply/delete row and add bottom padding in its place;
        // other threads restore the row with no padding.
        if (DateFormatter.isPushMessage(this, message.getThreadId())) {
            forwardReplyDeleteLayout.setVisibility(View.GONE);
            contentLayout.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.padding_large));
        } else {
            contentLayout.setPadding(0, 0, 0, 0);
            forwardReplyDeleteLayout.setVisibility(View.VISIBLE);
        }
        // Overrides the name set at the top: when the contact name equals the address, the address
        // is shown.
        if (message.getContactName().equals(message.getFromAddress())) {
            // If the contact has the same name as the address, show the address

            contactName.setText(message.getFromAddress());
        } else {
            contactName.setText(message.getContactName());

        }

        if (reset) {
            // The pager only gains a page here; which page is active stays the pager's decision.
            smsPager.addMessage(message);
        }
    }

    void closeDialog() {
        finish();
    }

    /**
     * Bind message
     */
    private void bindMessage() {
        loadAvatar();
        // Starts as the loaded default and is replaced by the contact's own avatar when a contact
        // is known.
        Drawable defaultAvatar = contactAvatar;
        if (message != null) {
            // A contact without photo bytes gets the default avatar encoded as PNG; the bitmap is
            // recycled afterwards since only the encoded bytes are stored.
            if (message.getPhotoBytes() == null) {
                Bitmap bmp = BitmapUtils.toBitmap(defaultAvatar);
                byte[] bmpBytes = BitmapUtils.toPngBytes(bmp);
                message.setPhotoBytes(bmpBytes);
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }

            defaultAvatar = message.getAvatar(this, contactAvatar);
            // A contact with a photo URI shows that image; otherwise the badge is assigned by
            // contact name.
            if (message.hasPhotoUri()) {
                contactPhoto.setImageUri(message.getPhotoUri());
            } else {
                contactPhoto.assignContact(message.getName(), true);
            }
        } else {
            contactPhoto.setImageUri(null);
        }
        // The drawable is applied after the URI or contact assignment, and the badge is made
        // visible in every case.
        contactPhoto.setImageDrawable(defaultAvatar);
        contactPhoto.setVisibility(View.VISIBLE);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void loadAvatar() {
        // A contact whose name matches the conv_noti_name string, ignoring case, gets the team
        // head icon; the theme lookup below runs only if that resource came back null.
        if (message != null && getResources().getString(R.string.conv_noti_name).equalsIgnoreCase(message.getName())) {
            contactAvatar = getResources().getDrawable(R.mipmap.ic_team_head);
            if (contactAvatar != null) {
                return;
            }
        }
        // An empty theme package name selects the bundled default head; otherwise the
        // "msg_default_head" drawable is loaded from that theme pack.
        String packName = PreferenceHelper.getInstance().getString("keyboard_theme_pkg", "");
        if (packName.equals("")) {
            contactAvatar = getResources().getDrawable(R.mipmap.ic_default_head_big);
        } else {
            contactAvatar = EmojiPackLoader.getDrawable(this, packName, "msg_default_head");
        }

    }

    @Override
    protected void onDestroy() {
        // Cancel pending messages since the activity is being destroyed
        handler.removeCallbacksAndMessages(null);

        // Release wake and keyguard if held
        releaseWakeLock();
        // Pending handler messages were cleared first, so the delayed keyguard message cannot run
        // after this release.
        releaseKeyguard();
        // Hide dialog if showing
        if (dialog != null && dialog.isShowing()) {
            // An IllegalStateException from dismissing is logged and onDestroy carries on.
            try {
                dialog.dismiss();
            } catch (IllegalStateException e) {
                Log.w(this.getClass().getSimpleName(), "Cannot hide dialog.");
            }
        }
        super.onDestroy();
    }


    /**
     * Parse key event and interpret it
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is consumed; other keys return false without calling super, so they are
        // reported as unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Dismiss on back
                closeDialog();
                return true;
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replace with new message
        IncomingMessage message = new IncomingMessage(getApplicationContext(), intent.getExtras());
        // The new message is appended as another page; the sender contact and avatar are not
        // rebound, so the header photo stays the one bound in onCreate.
        message.loadMessageId();
        showMessage(message);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged and ignored.
        try {
            unregisterReceiver(hideReceiver);
        } catch (IllegalArgumentException e) {
            Log.w("", " unregisterReceiver IllegalArgumentException " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("call.free.international.phone.callfree.module.message.popup.hide");
        // From API 33 the overload with an export flag is used; RECEIVER_EXPORTED lets the plain
        // sendBroadcast from SmsPopupUtilsService reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(hideReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(hideReceiver, filter);
        }
    }

    public boolean checkCredits(Activity activity, double msgPrice) {
        // Strictly greater: credits equal to the price are not enough.
        boolean hasCredit = User.getInstance().getCredits() > msgPrice;
        if (!hasCredit) {
            // Dismissing the low-balance dialog finishes the whole popup.
            dialog = DialogUtils.showLowBalanceDialog(activity, msgPrice, 0, null);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }
        return hasCredit;
    }

    /**
     * Handler for the keyguard and wake lock messages
     */
    @SuppressLint("HandlerLeak")
    class PopupHandler extends Handler {
        /**
         * These are Message.what codes; handleMessage maps each one to a single keyguard or
         * wake-lock helper.
         */
        public static final int MSG_ID_DISMISS_KEYGUARD = 0;
        public static final int MSG_ID_SHOW_KEYGUARD_WINDOW = 1;
        public static final int MSG_ID_RELEASE_WAKE_LOCK = 3;
        public static final int MSG_ID_SET_WAKE_LOCK = 2;

        PopupHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // The handler runs on the main looper, so these helpers touch activity fields on the
            // same thread as the lifecycle methods.
            switch (msg.what) {
                case MSG_ID_DISMISS_KEYGUARD:
                    // Re-enable keyguard
                    releaseKeyguard();
                    break;

                case MSG_ID_SHOW_KEYGUARD_WINDOW:
                    // Disable keyguard if secured
                    disableKeyguardIfLocked();
                    break;

                case MSG_ID_SET_WAKE_LOCK:
                    acquireWakeLock(3000);
                    break;

                case MSG_ID_RELEASE_WAKE_LOCK:
                    releaseWakeLock();
                    break;

            }
        }

    }

    /**
     * Closes the popup when the hide broadcast is received
     */
    class HideReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A hide broadcast removes only the page that is active when it arrives, and finishes
            // the activity only if that page was the last one.
            if (intent.getAction().equals("call.free.international.phone.callfree.module.message.popup.hide")) {
                closeIfLastMessage();
            }
        }
    }

}

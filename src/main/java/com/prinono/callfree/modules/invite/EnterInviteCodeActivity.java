/*
 * Lets the user type an invite code and submit it to the invite endpoint to claim a credit bonus.
 * The bonus comes from the launching intent and is shown in the hint text. submitInviteCode checks
 * its inputs in a fixed order: the code is non-empty, the network is available, and the code
 * length is allowed. Each failed check shows a dialog of type 6. A missing user or credential
 * stops submission silently. If all checks pass, it posts the parameters together with an md5
 * signature. parseInviteResponse turns the JSON reply into handler messages, and the dialog field
 * holds at most one visible dialog.
 */
package com.prinono.callfree.modules.invite;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import base.common.net.http.client.AnalyticsManager;

import call.free.international.phone.call.R;

import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.utils.AppUtils;
import com.loopj.android.http.RequestParams;
import com.mopub.common.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterInviteCodeActivity extends BaseActivity {

	private AnalyticsManager apiClient;
	/**
	 * Credit offered for a code. It is shown in the hint text, sent as "credit" and included in
	 * the signature.
	 */
	double inviteBonus;

	private Button sendInviteButton;
	private EditText inviteCodeView;
	String inviteCode;
	/**
	 * The single dialog currently shown; showDialog replaces it and dismissDialog closes it.
	 */
	Dialog dialog;
	
	static boolean debug;
	static String TAG = "EnterInviteCodeActivity";

	/**
	 * Receives the result codes posted by parseInviteResponse: 101 for success, 102 for
	 * unparseable JSON, and 103 for a rejection with the server message in obj.
	 */
	Handler handler = new InviteHandler(this);

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(com.amazon.device.ads.R.id.toolbar);
		toolbar.setTitle(R.string.enter_invite_code_toolbar_title);
		toolbar.setNavigationIcon(R.drawable.ic_nav_back);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new ToolbarBackClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_invite_code_layout);
		setupToolbar();
		Intent intent = getIntent();
		if (intent != null) {
			// Without a launching intent the bonus keeps the field default of 0.0, not the 0.05
			// fallback.
			inviteBonus = intent.getDoubleExtra("invite_friend_bonus", 0.05);
		}
		apiClient = AnalyticsManager.getInstance();
		// 7 * 1000 = 7000 ms request timeout, set before any submission happens.
		apiClient.setTimeout(7 * 1000);

		// Runs after inviteBonus is known, because initViews formats the bonus into the hint text.
		initViews();
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		super.onDestroy();
	}

	final void submitInviteCode() {
		if (debug) {
			Log.d(TAG, "addDollarForInviteCodeVerification()");
		}

		if (TextUtils.isEmpty(inviteCode)) {
			showDialog(getString(R.string.enter_invite_code_empty), 6);
			return;
		}

		if (!DeviceUtils.isNetworkAvailable(this)) {
			showDialog(getString(R.string.network_is_unavailable), 6);
			return;
		}

		// Only lengths 6, 7, 8, 10 and 16 pass. For example, a 9-character code gets the
		// invalid-code dialog and no request is sent.
		boolean valid = inviteCode.length() == 6 || inviteCode.length() == 7 || inviteCode.length() == 8
				|| inviteCode.length() == 10 || inviteCode.length() == 16;
		if (!valid) {
			showDialog(getString(R.string.enter_invite_code_invalid), 6);
			return;
		}

		CommonUser user = CommonUser.getCurrentUser();
		// A missing user or uid ends submission without showing any dialog.
		if (user == null || TextUtils.isEmpty(user.getUid())) {
			return;
		}

		String onlineKey = TwilioManager.getInstance().getCredential();
		if (TextUtils.isEmpty(onlineKey)) {
			return;
		}

		RequestParams params = new RequestParams();
		String areaCode = user.getRegArea();
		String phoneNum = user.getNumParam();

		String loginType = user.getLoginType();

		// clear area for device login.
		if ("device".equals(loginType)) {
			areaCode = "";
		}

		params.b("area", areaCode);
		params.b("num", phoneNum);
		params.b("invite_code", inviteCode);
		params.put("credit", Double.valueOf(inviteBonus));
		params.b("type", loginType);

		// build md5
		StringBuilder builder = new StringBuilder();
		// The digest covers the sent values in the same order as the params, followed by three
		// keys that are not sent. The bonus is appended with Double.toString, so 0.05 becomes
		// "0.05". Changing the order or the number format changes the digest.
		builder.append(areaCode);
		builder.append(phoneNum);
		builder.append(inviteCode);
		builder.append(inviteBonus);
		builder.append(loginType);
		builder.append(onlineKey);
		builder.append(AppUtils.getSignKey(this));
		builder.append(CipherUtils.getCipherKeyFromJNI());
		String md5 = AnalyticsManager.md5(builder.toString().getBytes());

		params.b("md5", md5);

		// User info is set on the client just before the post that uses it.
		apiClient.setUserInfo(user.getUid(), CommonUser.getTimestampStr());
		apiClient.post(ApiConstants.INVITE_URL, params, new InviteResponseCallback(this));
	}

	final void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			// dismiss can throw once the window is detached; the exception is swallowed so
			// onDestroy still completes.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// ignore;
			}
		}
	}

	private void initViews() {
		inviteCodeView = (EditText) findViewById(R.id.enter_invite_code_view);
		inviteCodeView.addTextChangedListener(new InviteCodeTextWatcher(this));

		sendInviteButton = (Button) findViewById(R.id.send_invite_code);
		sendInviteButton.setOnClickListener(new SendInviteClickListener(this));

		TextView hintText = (TextView) findViewById(R.id.enter_invite_code_hint_text);
		String bonusText = AppUtils.formatCredit(this, inviteBonus, false);
		hintText.setText(getString(R.string.enter_invite_code_tip, bonusText));
	}

	public void parseInviteResponse(String json) {
		if (debug) {
			Log.d(TAG, "parseInviteFriendsJson() json: " + json);
		}

		try {
			JSONObject object = new JSONObject(json);
			// A reply without "result" counts as a failure because of the false default.
			boolean result = object.optBoolean("result", false);
			String message = object.optString("message");

			// isDestroyed exists only from API 17, so older versions check isFinishing instead.
			// Either way, a reply that arrives after the screen is gone posts nothing.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				if (isDestroyed()) {
					return;
				}
			} else {
				if (isFinishing()) {
					return;
				}
			}

			if (result) {
				handler.sendEmptyMessage(101);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = 103;
				msg.obj = message;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(102);
		}
	}

	private void showDialog(String content, int type) {
		dismissDialog();

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.get_credit_daily_check_in_dialog, null);

		TextView yesView = (TextView) view.findViewById(R.id.get_credits_dialog_content_yes);
		TextView dContent = (TextView) view.findViewById(R.id.dialog_content);
		dContent.setText(content);

		dialog = AppUtils.createDialog(this, view);
		dialog.setCancelable(true);
		// The type is passed to the click listener; every validation dialog in submitInviteCode
		// uses 6.
		yesView.setOnClickListener(new CreditDialogClickListener(this, type));
		dialog.show();
	}

	private void logInviteResult(double credit, String result) {
        Bundle bundle = new Bundle();
        bundle.putDouble("dollar", inviteBonus);
        bundle.putString("invite_code", inviteCode);
	}
}

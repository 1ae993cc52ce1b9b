/*
 * Shows the current user's invite code and the invite bonus, with three actions. Opening
 * EnterInviteCodeActivity for result (request 101) passes the bonus along; the other actions copy
 * the code to the clipboard or share it. When that screen returns OK with "show_share_invite_code"
 * set to true, sharing starts. onCreate loads the user and the bonus before initViews, because the
 * views format both of them.
 */
package com.prinono.callfree.modules.invite;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import call.free.international.phone.call.R;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.utils.ActivityLauncher;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.widget.ToastCompat;

public class InviteFriendsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Read once in onCreate and may be null. In that case the code view stays unset and copying
	 * does nothing.
	 */
	private CommonUser currentUser;

	private TextView detailView;
	private TextView codeView;
	private TextView shareCodeView;
	/**
	 * Fetched once in onCreate and reused for both texts and for the extra passed to the entry
	 * screen.
	 */
	private double inviteBonus;

	private void copyInviteCode() {
		if (currentUser == null) {
			return;
		}

		String inviteCode = currentUser.getInviteCode();
		// A null or empty code copies nothing and shows no toast.
		if (!TextUtils.isEmpty(inviteCode)) {
			ClipData clip = ClipData.newPlainText("text", inviteCode);
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(clip);
			ToastCompat.makeText(this, getString(R.string.invite_copy_invite_code_success), Toast.LENGTH_SHORT).show();
		}

	}

	private void initViews() {
		findViewById(R.id.invite_friends_btn).setOnClickListener(this);
		findViewById(R.id.copy_invite_code).setOnClickListener(this);

		detailView = (TextView) findViewById(R.id.invite_friends_detail);
		codeView = (TextView) findViewById(R.id.invite_friends_code);

		String bonusText = AppUtils.formatCredit(this, inviteBonus, false);
		shareCodeView = (TextView) findViewById(R.id.shard_invite_friends_code);
		// The formatted bonus is prefixed with "+" for the share button only; the detail text uses
		// it without the prefix.
		String text = getResources().getString(
				R.string.share_invite_friends_code_btn, "+" + bonusText);
		shareCodeView.setText(text);
		shareCodeView.setOnClickListener(this);

		detailView
				.setText(getString(R.string.invite_friends_detail_tip, bonusText));

		if (currentUser != null) {
			codeView.setText(currentUser.getInviteCode());
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(com.amazon.device.ads.R.id.toolbar);
		toolbar.setTitle(R.string.invite_friends_toolbar_title);
		toolbar.setNavigationIcon(R.drawable.ic_nav_back);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new BackClickListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 matches the request code used in onClick. Cancelled results and results without data
		// are ignored.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK
				&& data != null) {
			if (data.getBooleanExtra("show_share_invite_code", false)) {
				AppUtils.shareInviteCode(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only these three views have this listener registered, so the switch covers every click
		// it can receive.
		switch (v.getId()) {
		case R.id.invite_friends_btn:
			Intent intent = new Intent();
			intent.setClass(this, EnterInviteCodeActivity.class);
			intent.putExtra("invite_friend_bonus", inviteBonus);
			ActivityLauncher.startForResult(this, intent, 101, null);
			break;
		case R.id.copy_invite_code:
			copyInviteCode();
			break;
		case R.id.shard_invite_friends_code:
			AppUtils.shareInviteCode(this);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends_layout);
		setupToolbar();

		currentUser = CommonUser.getCurrentUser();
		// Must run before initViews, which formats this bonus into two texts.
		inviteBonus = AppUtils.getInviteBonus();

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

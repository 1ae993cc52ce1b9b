/*
 * Shows a dialog with a push's title and content, including over the lock screen, which closes on
 * its button or the back key. Callers build its intent with createIntent. The credit and
 * after_action extras are acted on only when the activity is destroyed.
 */
package com.welveren.firebase.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.prinono.callfree.R;
import com.prinono.callfree.external.widget.updater.WidgetUpdater;
import com.prinono.callfree.service.NotificationService;

public class CreditDialogActivity extends Activity {

	/**
	 * Uses an after_action of 0, so closing a dialog started this way never triggers the widget
	 * update.
	 */
	public static Intent createIntent(Context context, String title, String content, double credit) {
		return createIntent(context, title, content, credit, 0);
	}

	public static Intent createIntent(Context context, String title, String content, double credit, int afterAction) {
		Intent intent = new Intent(context, CreditDialogActivity.class);
		intent.putExtra("push_credit_title", title);
		intent.putExtra("push_credit_content", content);
		// Stored as a double extra to match getDoubleExtra in onDestroy; an extra of any other
		// type would read back as the default 0.
		intent.putExtra("push_credit_credit", credit);
		intent.putExtra("after_action", afterAction);

		return intent;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before content is set. The flags let the dialog
		// show and turn the screen on above the keyguard.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_credit_dialog);

		Intent intent = getIntent();

		if (intent != null) {
			String title = intent.getStringExtra("push_credit_title");
			String content = intent.getStringExtra("push_credit_content");

			TextView titleView = (TextView) findViewById(R.id.get_credits_title);
			// An empty extra keeps the layout's default text.
			if (!TextUtils.isEmpty(title)) {
				titleView.setText(title);
			}

			TextView contentView = (TextView) findViewById(R.id.get_credits_message);
			if (!TextUtils.isEmpty(content)) {
				contentView.setText(content);
			}

			View enjoy = findViewById(R.id.get_credits_enjoy);
			enjoy.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					finish();
				}
			});
		} else {
			finish();
		}
	}

	/**
	 * The credit is passed to NotificationService whenever the dialog closes, including by the
	 * back key, but not when a configuration change recreates it; a credit of 0 starts nothing.
	 */
	@Override protected void onDestroy() {
		Intent intent = getIntent();
		if (intent != null && !isChangingConfigurations()) {
			double credit = intent.getDoubleExtra("push_credit_credit", 0);
			if (credit != 0) {
				startService(NotificationService.createCreditIntent(this, credit));
			}

			// An after_action of 1 refreshes the widget once the dialog closes; any other value
			// does nothing.
			int afterAction = intent.getIntExtra("after_action", 0);
			if (afterAction == 1) {
				WidgetUpdater.update();
			}
		}
		super.onDestroy();
	}

	/**
	 * Back finishes the activity and consumes the key. Other keys return false without calling
	 * super, so they skip the default Activity handling.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			finish();
			result = true;
		}
		break;
		default:
		}

		return result;
	}
}

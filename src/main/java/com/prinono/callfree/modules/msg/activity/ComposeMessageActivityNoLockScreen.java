/*
 * Shows the parent compose screen above the lock screen.
 */
package com.prinono.callfree.modules.msg.activity;

import android.os.Bundle;
import android.view.WindowManager;

import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;

public class ComposeMessageActivityNoLockScreen extends ComposeMessageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Flags are set before super.onCreate so the window already carries them when the parent
		// builds its content.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		super.onCreate(savedInstanceState);
	}
}

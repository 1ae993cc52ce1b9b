/*
 * Shows a credit announcement dialog above the lock screen. Callers build its intent with the
 * static factory, which packs the title, content, credit and action extras. onCreate fills the
 * views from title and content, keeping the layout's own text when either is empty. The Enjoy
 * button and the Back key both finish the activity, and onDestroy then posts the refresh event
 * when the credit is nonzero. Facebook app event activation follows onResume and onPause.
 */
package call.free.international.phone.callfree.module.push;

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

import call.free.international.phone.call.R;

import call.free.international.phone.callfree.module.event.EventMessenger;

import com.facebook.appevents.AppEventsLogger;

/**
 * Dialog that announces credits over the lock screen. The server grants the credit; onDestroy asks
 * for the new balance, so it is shown however the dialog is closed.
 */
public class CreditDialogActivity extends Activity {

  private int afterAction;

  /**
   * Same as createCreditIntentWithAction with action 0.
   */
  public static Intent createCreditIntent(Context context, String title, String content, double credit) {
    return createCreditIntentWithAction(context, title, content, credit, 0);
  }

  /**
   * The extra keys written here must match those read in onCreate and onDestroy. The credit
   * travels as a double, so onDestroy must read it with getDoubleExtra.
   */
  public static Intent createCreditIntentWithAction(Context context, String title, String content, double credit, int action) {
    Intent intent = new Intent(context, CreditDialogActivity.class);
    intent.putExtra("push_credit_title", title);
    intent.putExtra("push_credit_content", content);
    intent.putExtra("push_credit_credit", credit);
    intent.putExtra("after_action", action);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // requestWindowFeature must precede setContentView. The flags let the dialog show above the
    // keyguard and turn the screen on.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    // super.onCreate runs only after the window feature and flags are set, so they apply to this
    // window.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_credit_dialog);

    Intent intent = getIntent();
    if (intent != null) {
      String title = intent.getStringExtra("push_credit_title");
      String content = intent.getStringExtra("push_credit_content");
      // Defaults to -1 here, while onDestroy reads the same extra with a default of 0.
      afterAction = intent.getIntExtra("after_action", -1);

      TextView titleView = (TextView) findViewById(R.id.get_credits_title);
      if (!TextUtils.isEmpty(title)) {
        titleView.setText(title);
      }
      TextView contentView = (TextView) findViewById(R.id.get_credits_message);
      if (!TextUtils.isEmpty(content)) {
        contentView.setText(content);
      }
      findViewById(R.id.get_credits_enjoy).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    } else {
      // Without an intent the activity closes at once. onDestroy checks for null too, so no
      // refresh event is posted in that case.
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    Intent d = getIntent();
    if (d != null) {
      double credit = d.getDoubleExtra("push_credit_credit", 0);
      int action = d.getIntExtra("after_action", 0);
      // A zero credit changes no balance.
      if (credit != 0) {
        EventMessenger.post("messenger_refresh_credit");
      }
    }
    super.onDestroy();
  }
  @Override
  protected void onPause() {
    super.onPause();
    // A failure in the analytics call is only printed, so the pause itself still completes.
    try {
      AppEventsLogger.deactivateApp(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // As in onPause, a logger exception is printed and the resume goes on.
    try {
      AppEventsLogger.activateApp(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      // Back closes the dialog directly, and returning true marks the key as handled. Any other
      // key returns false.
      case KeyEvent.KEYCODE_BACK: {
        finish();
        return true;
      }
    }
    return false;
  }

}

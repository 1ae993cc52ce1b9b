/*
 * Shows a full-screen splash page and then hands off to MainActivity. onCreate sets immersive
 * flags and fills the layout, then posts the first one-second tick on splashHandler. Each tick
 * posts the next one and calls finishIfReady, which counts ticks and finishes after the sixth
 * unless paused or adLoaded is set. finish starts MainActivity once before closing. The agreement
 * and privacy links set userClicked to pause the count, and onResume clears it. Separately,
 * onPostCreate queues hiding the action bar, and a follow-up task sets the system UI flags on the
 * splash root.
 */
package call.free.international.phone.callfree.module.realization.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import launcher.AppStoreLauncher;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.tools.CommonTools;
import analytics.Analytics;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class WelcomeActivity extends PermissionActivity {
    private ImageView bgImage;
    private ImageView transparentBgImage;
    private LinearLayout adContainer;

    private View splashView;
    /**
     * Handles two message kinds, 0 for the repeating tick and 1 for a background bitmap; it is
     * built at field init so onCreate can post to it at once.
     */
    private Handler splashHandler = new WelcomeHandler(this);
    private Timer timer;

    /**
     * While true, ticks keep repeating but finishIfReady returns before finishing.
     */
    private boolean adLoaded;
    /**
     * Guards finish so MainActivity is launched at most once even if finish is called more than
     * once.
     */
    private boolean mainStarted;
    /**
     * Counts only ticks taken while userClicked was false.
     */
    private int waitCount;


    /**
     * Looks up the activity through a weak reference and ignores any message that arrives once
     * that reference has been cleared.
     */
    private class WelcomeHandler extends Handler {
        private WeakReference activityRef;

        public WelcomeHandler(WelcomeActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        public void handleMessage(Message message) {
            WelcomeActivity activity = (WelcomeActivity) this.activityRef.get();
            if (activity != null) {
                switch (message.what) {
                    case 0:
                        // Posting the next tick before tryFinish keeps the cycle going;
                        // finishIfReady removes it when it finishes, and onDestroy clears any that
                        // remain.
                        activity.splashHandler.sendEmptyMessageDelayed(0, 1000L);
                        WelcomeActivity.tryFinish(activity);
                        break;
                    case 1:
                        // A what-1 message must carry a Bitmap in obj, which replaces the
                        // background image.
                        Bitmap bitmap = (Bitmap) message.obj;
                        WelcomeActivity.getBgImage(WelcomeActivity.this).setImageBitmap(bitmap);
                        break;
                }

            }
        }
    }

    private int skipSeconds = 5;


    private final Handler uiHandler = new Handler();

    private final Runnable hideActionBarTask = new Runnable() {
        @Override
        public void run() {
            runHideActionBar(WelcomeActivity.this);
        }
    };

    private final Runnable hideSystemUiTask = new Runnable() {
        @Override
        public void run() {
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getSplashView(WelcomeActivity.this).setSystemUiVisibility(uiOptions);
        }
    };

    /**
     * Set while the user has opened an external page, so the splash does not finish meanwhile.
     */
    private volatile boolean userClicked = false;

    /**
     * Run by onResume whenever it is non-null.
     */
    private Runnable pendingAction = null;

    @Override
    public void onPostCreate(
            Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // A delay of 0 still goes through the queue, so the hide runs after the current setup
        // pass.
        scheduleHideActionBar(0);
    }

    private void scheduleHideActionBar(int delay) {
        // Removing first leaves at most one pending hide.
        uiHandler.removeCallbacks(hideActionBarTask);
        uiHandler.postDelayed(hideActionBarTask, delay);
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The system UI flags are applied 300 ms after the action bar is hidden, as a separately
        // posted task.
        uiHandler.postDelayed(hideSystemUiTask, 300);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_splash);
        View decorView = getWindow().getDecorView();
        // Immersive flags go on the decor view at creation; hideSystemUiTask later applies a
        // similar set, plus low profile, to the splash root view.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        splashView = findViewById(R.id.activity_splash);
        adContainer = findViewById(R.id.splash_ad_container);

        bgImage = findViewById(R.id.bg_img);
        bgImage.setImageResource(R.mipmap.bg_callfree_ad_start_top);

        transparentBgImage = findViewById(R.id.transparent_bg_img);
        // The first tick arrives about one second after creation.
        splashHandler.sendEmptyMessageDelayed(0, 1000);

        TextView userAgreement = findViewById(R.id.user_agreement);
        CharSequence userText = userAgreement.getText();
        SpannableString userString = new SpannableString(userText);
        CommonTools.setUnderline(userString, userText.toString(), userText.toString());
        userAgreement.setText(userString);
        userAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses the tick count before the external page opens; it resumes when onResume
                // clears the flag.
                setUserClicked(WelcomeActivity.this, true);
                AppStoreLauncher.openUrl(WelcomeActivity.this, "https://app.example/user_agreement.html");
            }
        });

        TextView privacyText = (TextView) findViewById(R.id.about_privacy);
        CharSequence text = privacyText.getText();
        SpannableString spString = new SpannableString(text);
        CommonTools.setUnderline(spString, text.toString(), text.toString());
        privacyText.setText(spString);
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUserClicked(WelcomeActivity.this, true);
                AppStoreLauncher.openUrl(WelcomeActivity.this, "https://app.example/privacypolicy.html");
            }
        });
        Analytics.logEvent("enter_start_page");
    }

    /**
     * Called once per second; finishes the splash after more than five ticks.
     */
    private synchronized boolean finishIfReady() {
        if (userClicked) {
            return false;
        }
        // Example: ticks at 1 to 5 s raise waitCount to 5 and return early; the tick at about 6 s
        // passes this check. Ticks taken while userClicked is set do not count, so 10 s spent on
        // the policy page delays finishing by about 10 s.
        waitCount++;
        if (waitCount <= 5) {
            return false;
        }
        if (adLoaded) {
            return false;
        }
        // Removing the queued tick stops further calls once the activity is finishing.
        if (splashHandler != null) {
            splashHandler.removeMessages(0);
        }
        finish();
        overridePendingTransition(R.anim.splash_enter, R.anim.splash_exit);
        // Every path returns false.
        return false;
    }

    @Override
    public void finish() {
        if (!mainStarted) {
            startActivitySafely(WelcomeActivity.this, new Intent(WelcomeActivity.this, MainActivity.class));
            mainStarted = true;
        }
        super.finish();
    }

    /**
     * The empty body swallows the back press, so back cannot dismiss the splash.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * These static accessors let the handler and the runnables reach private members.
     */
    static ImageView getBgImage(WelcomeActivity welcomeActivity) {
        return welcomeActivity.bgImage;
    }

    static View getSplashView(WelcomeActivity welcomeActivity) {
        return welcomeActivity.splashView;
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // A null token removes every pending message and callback, which ends the repeating tick.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the external page lifts the pause set by the link click.
        userClicked = false;

        Runnable pending = pendingAction;
        if (pending != null) {
            pending.run();
        }
    }

    static void setUserClicked(WelcomeActivity welcomeActivity, boolean clicked) {
        welcomeActivity.userClicked = clicked;
    }

    static boolean tryFinish(WelcomeActivity welcomeActivity) {
        return welcomeActivity.finishIfReady();
    }

    static void runHideActionBar(WelcomeActivity welcomeActivity) {
        welcomeActivity.hideActionBar();
    }

    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is logged and then ignored, with nothing started.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}

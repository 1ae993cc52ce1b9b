/*
 * Shows a login dialog screen whose phone-number button pulses continuously and opens
 * SplashActivity with type "phone" when tapped, while a back button closes it. onCreate wires the
 * views and starts the pulse. onPause cancels the pulse and shows the outside-background view;
 * onResume hides that view and restarts the same animation object. The resumed flag, kept by
 * onPause and onResume, limits the back-key event to a visible screen, and the static isActive is
 * true from onCreate until onDestroy.
 */
package com.prinono.callfree.modules.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import call.free.international.phone.call.R;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.main.SplashActivity;
import lib.core.stats.EventLogger;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so it is read without an instance; one flag is shared by every instance, so
     * destroying any instance sets it false.
     */
    public static boolean isActive = false;
    private View numberLoginLayout;
    private ScaleAnimation pulseAnimation;
    private boolean resumed;
    private View dialogOutsideBg;

    private void initLayout() {
        setContentView(R.layout.login_dialog);
    }

    private void startPulseAnimation() {
        // Scales from 100% to 110% on both axes about the view's centre (0.5 of its own width and
        // height). With REVERSE and INFINITE, each 700 ms grow is followed by a 700 ms shrink,
        // repeating until onPause cancels it.
        pulseAnimation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f); // Pivot points in center
        pulseAnimation.setDuration(700);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(Animation.INFINITE); // Repeat forever
        pulseAnimation.setInterpolator(new AccelerateInterpolator());
        numberLoginLayout.startAnimation(pulseAnimation);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (resumed) {
            EventLogger.logEvent(this, "tf_login_back");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.number_login_layout:
                EventLogger.logEvent(this, "login_phone_number");
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, SplashActivity.class);
                intent.putExtra("type", "phone");
                startActivity(intent);
                break;
            case R.id.login_back:
                EventLogger.logEvent(this,"tf_login_back");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();
        numberLoginLayout = findViewById(R.id.number_login_layout);
        numberLoginLayout.setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);
        // Needs numberLoginLayout assigned above. dialogOutsideBg must also be found in onCreate,
        // because onPause and onResume dereference it.
        startPulseAnimation();
        dialogOutsideBg = findViewById(R.id.dialog_outside_bg);
        isActive = true;
        EventLogger.logEvent(this, "tf_login_activity_in");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        dialogOutsideBg.setVisibility(View.VISIBLE);
        if (pulseAnimation != null)
            pulseAnimation.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        dialogOutsideBg.setVisibility(View.GONE);
        if (pulseAnimation != null)
            numberLoginLayout.startAnimation(pulseAnimation);
    }
}

/*
 * Offers binding a phone number in return for credit. The credit amount is read from shared
 * preferences and shown in the description. Tapping the card launches SplashActivity for binding
 * and closes this screen, and both the back key and the close button log the same close event.
 */
package com.prinono.callfree.modules.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.prinono.callfree.modules.main.SplashActivity;
import lib.core.remote.config.AppComponentHolder;
import lib.core.stats.EventLogger;

public class SetCallerIDActivity extends AppCompatActivity implements View.OnClickListener{

    private CardView numberLoginLayout;
    private TextView loginDesc;
    private TextView linkText;

    /**
     * Static so other screens can start the bind flow. "future" carries the caller's from value,
     * e.g. "future_default" from this screen.
     */
    public static void launchBindNumber(Activity activity, String from) {
        Intent intent = new Intent();
        intent.setClass(activity, SplashActivity.class);
        intent.putExtra("type", "bind_number");
        intent.putExtra("future", from);
        activity.startActivity(intent);
    }


    private void initViews() {
        numberLoginLayout =  findViewById(R.id.number_login_layout);
        numberLoginLayout.setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);

        loginDesc = findViewById(R.id.login_des);
        // The stored long is turned into text and placed inside a blue font tag, so the
        // description reads "1.Get N credit" with N highlighted.
        String creditNum = String.valueOf(AppComponentHolder.getAppComponent().getSharedPreferences().getLong("long_quick_login_bind_credit"));
        loginDesc.setText(Html.fromHtml("1.Get <font color=\"#0080ff\">"+creditNum+"</font> credit"));
        linkText = findViewById(R.id.tv_url_link);
        // LinkMovementMethod makes links in this text view respond to taps.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        EventLogger.logEvent(this,"action_new_login_bind_close");
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.number_login_layout:
                EventLogger.logEvent(this,"click_new_login_bind_btn");
                // Finishes after launching, so going back from the bind flow does not land on this
                // screen.
                SetCallerIDActivity.launchBindNumber(SetCallerIDActivity.this,"future_default");
                finish();
                break;
            case R.id.login_back:
                EventLogger.logEvent(this,"action_new_login_bind_close");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_caller_id);

        EventLogger.logEvent(this,"action_new_login_bind_show");

        initViews();
    }
}

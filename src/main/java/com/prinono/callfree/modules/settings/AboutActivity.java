/*
 * Shows the app's About screen: a version label, the slogan with an icon, and rows that open the
 * store page, rating, a social page, an email composer, the user agreement and the privacy policy.
 * onCreate builds the views and reads a stored flag saying whether a newer version exists.
 * onResume uses that flag to make the check-version row clickable and to switch its texts. The
 * update and link rows share one onClick switch that hands each tap to AppActionHelper, while the
 * agreement and privacy texts use their own listeners.
 */
package com.prinono.callfree.modules.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.common.AppActionHelper;
import app.common.utils.AppInstallChecker;
import app.common.utils.EmailAddressProvider;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private TextView versionText;
    private Toolbar toolbar;
    private View updateView;
    private boolean facebookInstalled = false;
    /**
     * Starts true but is overwritten in onCreate from preferences, which default to false when
     * nothing was stored.
     */
    private boolean hasNewVersion = true;
    private RelativeLayout checkVersionLayout;
    private TextView newVersionText;
    private TextView newVersionTipsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_layout);
        toolbar = (Toolbar) findViewById(com.amazon.device.ads.R.id.toolbar);
        toolbar.setTitle(R.string.about);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));

        versionText = (TextView) findViewById(R.id.version);
        // The label is a space, "V", the installed versionName, a hyphen and a fixed suffix; e.g.
        // versionName "3.2" yields " V3.2-" followed by that suffix.
        versionText.setText(" V" + getAppPackageInfo().versionName + "-" +
                "202001171645");
        initUpdateView();
        // Records in facebookInstalled whether the given package is installed on the device.
        if (AppInstallChecker.isAppInstalled(this, "com.facebook.katana")) {
            facebookInstalled = true;
        }
        TextView textView = (TextView) this.findViewById(R.id.owner_description);

        // The trailing space separates the slogan from the icon that appendIcon adds.
        String content = getString(R.string.app_slogan) + " ";

        textView.setText(AppUtils.appendIcon(content, "", R.drawable
                .ic_smile_face, this));

        findViewById(R.id.rate_us_layout).setOnClickListener(this);
        findViewById(R.id.like_us_on_facebook_layout).setOnClickListener(this);
        findViewById(R.id.email_us_layout).setOnClickListener(this);

        checkVersionLayout = (RelativeLayout) findViewById(R.id.check_new_version);
        checkVersionLayout.setOnClickListener(this);
        newVersionText = (TextView) findViewById(R.id.new_version);
        newVersionTipsText = (TextView) findViewById(R.id.new_version_tips);
        // Read once per creation, so a change to this preference shows only after the screen is
        // recreated.
        hasNewVersion = AppPreferences.getInstance().getPreferences().getBoolean("has_new_version_code",false);

        TextView userAgreement = (TextView) findViewById(R.id.user_agreement);
        CharSequence agreementText = userAgreement.getText();
        SpannableString ss = new SpannableString(agreementText);
        // The whole label is passed as both the text and the part to highlight.
        AppUtils.highlightText(ss, agreementText.toString(), agreementText.toString());
        userAgreement.setText(ss);
        userAgreement.setOnClickListener(new UserAgreementClickListener(this));

        TextView privacyText = (TextView) findViewById(R.id.about_privacy);
        CharSequence privacyStr = privacyText.getText();
        SpannableString privacyString = new SpannableString(privacyStr);
        AppUtils.highlightText(privacyString, privacyStr.toString(), privacyStr.toString());
        privacyText.setText(privacyString);
        privacyText.setOnClickListener(new PrivacyClickListener(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share text is formatted with the app's package id.
        if (item.getItemId() == R.id.menu_share) {
            AppActionHelper.shareText(this, getResources().getString(R.string
                    .action_share_text, "call.free.international.phone.call"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null, after printing the trace, if the package manager cannot find this app's own
     * package.
     */
    private PackageInfo getAppPackageInfo() {
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    private void initUpdateView() {
        updateView = findViewById(R.id.update);
        updateView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the update view and the check-version row open this app's store page.
            case R.id.update:
            case R.id.check_new_version:
                AppActionHelper.openStorePage(this, this.getPackageName());
                break;
            case R.id.rate_us_layout:
                AppActionHelper.rateApp(this);
                break;
            case R.id.like_us_on_facebook_layout:
                AppActionHelper.openFacebookPage(this);
                break;
            case R.id.email_us_layout:
                AppActionHelper.sendEmail(this, EmailAddressProvider.getEmailAddress(this));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume from the flag read in onCreate. When no update is flagged, the
        // row stops taking taps and the tips text is hidden with INVISIBLE, which keeps its space
        // in the layout.
        if (hasNewVersion) {
            checkVersionLayout.setClickable(true);
            newVersionTipsText.setVisibility(View.VISIBLE);
            newVersionText.setText(getResources().getString(R.string.about_activity_update_version));
        } else {
            checkVersionLayout.setClickable(false);
            newVersionTipsText.setVisibility(View.INVISIBLE);
            newVersionText.setText(getResources().getString(R.string.about_activity_version_best_new));
        }
    }
}

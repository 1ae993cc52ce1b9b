/*
 * Shows the app's About screen: a toolbar with back navigation and a share menu, the installed
 * version name, and rows that rate the app, open a social page, send feedback email, open the
 * store, or open the agreement and privacy pages. onCreate finds the views, attaches the click
 * handlers, reads the stored update flag into hasNewVersion, and sets up the GDPR row last,
 * because that row's view is only found near the end. onResume then picks the update texts from
 * the same flag, and onClick routes taps by view id to the AppStoreLauncher helpers. A long press
 * on the launcher view opens the AppLovin mediation debugger.
 */
package call.free.international.phone.callfree.module.mine;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.tools.ClickUtils;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback;
import com.adsdk.android.ads.gdpr.OxConsentManager;
import com.applovin.sdk.AppLovinSdk;

import launcher.AppStoreLauncher;
import toast.ToastUtils;

/**
 * Simple About page, display version information.
 */
public class AboutActivity extends PermissionActivity implements View.OnClickListener {
    /**
     * Package name checked in onCreate to set mIsFacebookInstalled.
     */
    public static final String FACEBOOK_PKG_NAME = "com.facebook.katana";
    private boolean mIsFacebookInstalled = false;
    /**
     * Starts true, but onCreate replaces it with the stored preference (default false) before
     * onResume or any click reads it.
     */
    private boolean hasNewVersion = true;
    private Toolbar     mToolbar;
    private TextView    mVersion;
    private View        mUpdate;
    private RelativeLayout mCheckNewVersion;
    private TextView    mUpdateText;
    private TextView    mUpdateTips;
    private TextView mTvGdpr;
    private OxConsentManager mOxAdSdkConsentManager;

    /**
     * Looks up this app's own package info with no extra flags. When the package manager reports
     * the name as not found, it prints the stack trace and returns null.
     */
    private PackageInfo getPackageInfo() {
            PackageManager pm = getPackageManager();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(getPackageName(), 0);
                return pi;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return null;
    }

    /**
     * Wires the update view to the shared onClick, whose update case opens the store page for this
     * package.
     */
    private void init() {
        mUpdate = findViewById(R.id.update);
        mUpdate.setOnClickListener(this);
    }

    /*****
     * 是否是欧盟注册用户
     * <p>
     */
    private void initGdpr() {
        // The consent manager decides visibility. The click listener below is attached either way,
        // but a GONE view receives no taps.
        if (OxConsentManager.getInstance().isSubjectToGDPR()) {
            //欧盟注册用户显示
            mTvGdpr.setVisibility(View.VISIBLE);
        } else {
            //非欧盟注册用户隐藏
            mTvGdpr.setVisibility(View.GONE);
        }

        // Tapping reopens the consent dialog over this activity. The dismiss callback is empty, so
        // nothing on this screen is refreshed afterwards.
        mTvGdpr.setOnClickListener(v -> OxConsentManager.getInstance().showConsentDialog(AboutActivity.this, true, new ConsentDialogDismissCallback() {
            @Override
            public void onDismiss() {

            }
        }));
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Only views registered in onCreate or init reach here, and an id
        // with no case does nothing.
        switch (v.getId()) {
            case R.id.rate_us_layout:
                AppStoreLauncher.rateUs(this);
                break;
            case R.id.like_us_on_facebook_layout:
                AppStoreLauncher.openFacebook(this);
                break;
            case R.id.email_us_layout:
                String address = CommonTools.getFeedbackEmail(this);
                AppStoreLauncher.sendEmail(this, address);
                break;
            // With the flag set, the store page opens. Otherwise a toast anchored on this row
            // reports that the app is already current.
            case R.id.check_new_version:{
                if(hasNewVersion){
                    AppStoreLauncher.openStore(this, getPackageName());
                }else{
                    ToastUtils.show(mCheckNewVersion, "Already the latest version.");
                }
                break;
            }
            // Unlike the check row, this always opens the store, whatever hasNewVersion holds.
            case R.id.update:{
                AppStoreLauncher.openStore(this, getPackageName());
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.about);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mVersion = (TextView) findViewById(R.id.version);
        // The text is a leading space, "V", the package versionName and a fixed suffix. For
        // example, versionName 2.1 gives " V2.1-" followed by the suffix digits.
        mVersion.setText(" V" + this.getPackageInfo().versionName + "-202510091232");
        init();

        if (CommonTools.isAppInstalled(this, FACEBOOK_PKG_NAME)) {
            mIsFacebookInstalled = true;
        }
        findViewById(R.id.rate_us_layout).setOnClickListener(this);
        findViewById(R.id.like_us_on_facebook_layout).setOnClickListener(this);
        findViewById(R.id.email_us_layout).setOnClickListener(this);
        mCheckNewVersion = (RelativeLayout) findViewById(R.id.check_new_version);
        mCheckNewVersion.setOnClickListener(this);
        mUpdateText = (TextView) findViewById(R.id.new_version);
        mUpdateTips = (TextView) findViewById(R.id.new_version_tips);
        // With no stored value this is false, so the check row shows the toast and onResume shows
        // the up-to-date text.
        hasNewVersion = PreferenceHelper.getInstance().getBoolean("has_new_version_code", false);

        mTvGdpr = (TextView)findViewById(R.id.setting_privacy);
        // Each link row reuses its layout text. The text is wrapped in a SpannableString, passed
        // to applyLinkStyle with the full text as both string arguments, then set back on the
        // view.
        CharSequence s = mTvGdpr.getText();
        SpannableString spannableGdpr = new SpannableString(s);
        CommonTools.applyLinkStyle(spannableGdpr, s.toString(), s.toString());
        mTvGdpr.setText(spannableGdpr);

        TextView tvAgreement = (TextView)findViewById(R.id.user_agreement);
        CharSequence sAgreement = tvAgreement.getText();
        SpannableString spannableAgreement = new SpannableString(sAgreement);
        CommonTools.applyLinkStyle(spannableAgreement, sAgreement.toString(), sAgreement.toString());
        tvAgreement.setText(spannableAgreement);
        // The agreement and privacy rows each open a fixed web page through
        // AppStoreLauncher.openUrl.
        tvAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppStoreLauncher.openUrl(AboutActivity.this, "https://app.example/user_agreement.html");
            }
        });

        TextView tvAboutPrivacy = (TextView)findViewById(R.id.about_privacy);
        CharSequence sAbout = tvAboutPrivacy.getText();
        SpannableString spannableAbout = new SpannableString(sAbout);
        CommonTools.applyLinkStyle(spannableAbout, sAbout.toString(), sAbout.toString());
        tvAboutPrivacy.setText(spannableAbout);
        tvAboutPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppStoreLauncher.openUrl(AboutActivity.this, "https://app.example/privacypolicy.html");
            }
        });

        // A 15 second long press on the launcher icon opens the ad mediation debugger
        View launcherInfo = findViewById(R.id.about_launcher);
        ClickUtils.setClickAndLongClick(new Handler(), launcherInfo, null, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true reports the long press as handled.
                AppLovinSdk.getInstance(AboutActivity.this).showMediationDebugger();
                return true;
            }
        }, 15000L);

        // Must run after mTvGdpr is assigned from setting_privacy above. Called any earlier, it
        // would dereference a null field.
        initGdpr();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about_menu, menu);
        // The about_menu items, including menu_share, are handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_share: {
                // This package-style string is the format argument of action_share_text, so the
                // shared message embeds it wherever the resource puts its placeholder.
                String append = "call.free.international.phone.call";
                String message = getResources().getString(R.string.action_share_text, append);
                AppStoreLauncher.shareText(this, message);
                return true;
            }
            default:
                // Items without a case here fall through to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen but only reads the flag cached in onCreate. A change
        // to the stored preference shows only after the activity is created again.
        if(hasNewVersion){
            mUpdateTips.setVisibility(View.VISIBLE);
            mUpdateText.setText(getResources().getString(R.string.about_activity_update_version));
        }else{
            mUpdateTips.setVisibility(View.INVISIBLE);
            mUpdateText.setText(getResources().getString(R.string.about_activity_version_best_new));
        }
    }
}

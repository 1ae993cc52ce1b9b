package com.adsdk.android.ads.gdpr.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.adsdk.core.ConsentManager;

import call.free.international.phone.call.R;

/**
 * The MAX path's own GDPR consent dialog. The answer is stored as int pref_custom_consent_string
 * in oxsdk_preferences (1 = personalized ads allowed, 0 = refused), where ConsentManager picks it
 * up; closing the dialog tells ConsentManager it was dismissed. The secondary dialog is the
 * first-time prompt and must be answered; the primary one (opened from the app's settings) can
 * be closed without changing the answer.
 */
public class CustomConsentActivity extends Activity {

    private static final String EXTRA_SECONDARY = "secondary";

    public static Intent getConsentIntent(Activity activity) {
        return new Intent(activity, CustomConsentActivity.class);
    }

    public static Intent getSecondaryConsentIntent(Activity activity) {
        return new Intent(activity, CustomConsentActivity.class).putExtra(EXTRA_SECONDARY, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean secondary = getIntent().getBooleanExtra(EXTRA_SECONDARY, false);
        String policyUrl = ConsentManager.getConsentString();
        String message = getString(R.string.ox_consent_message);
        if (!TextUtils.isEmpty(policyUrl)) {
            message = message + "\n\n" + getString(R.string.ox_consent_policy, policyUrl);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.ox_consent_title)
                .setMessage(message)
                .setPositiveButton(R.string.ox_consent_agree, (d, which) -> answer(1))
                .setNegativeButton(R.string.ox_consent_disagree, (d, which) -> answer(0))
                .setCancelable(!secondary)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }

    private void answer(int consent) {
        getApplication().getSharedPreferences("oxsdk_preferences", Context.MODE_PRIVATE)
                .edit().putInt("pref_custom_consent_string", consent).apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            ConsentManager.getInstance(this).notifyDismissed();
        }
    }
}

/*
 * Shows a screen built from layout update_new_version_dialog that lists what changed in a new
 * version, read as a NewVersionInfo from the launching intent's "upgrade_info" extra. The close
 * and ok buttons get listener objects that are handed this activity. Opening the screen clears the
 * "is_show_update_dialog" preference. Resume and pause report app activation to the Facebook app
 * events logger.
 */
package call.free.international.phone.callfree.module.version;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.facebook.appevents.AppEventsLogger;
import call.free.international.phone.callfree.module.version.bean.NewVersionInfo;
import call.free.international.phone.callfree.tools.AppPrefs;

public class UpgradeAppWithinActivity extends Activity {

    NewVersionInfo upgradeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_new_version_dialog);
        Intent upgradeIntent = getIntent();
        if(upgradeIntent != null) {
            upgradeInfo = upgradeIntent.getParcelableExtra("upgrade_info");
        } else {
            upgradeInfo = new NewVersionInfo();
        }
        TextView content = (TextView) findViewById(R.id.update_version_content);
        TextView close = (TextView) findViewById(R.id.update_version_close);
        TextView ok = (TextView) findViewById(R.id.update_version_ok);
        String whatsNew = "";
        // Each semicolon-separated entry goes on its own line with no trailing newline, so "Faster
        // calls;New themes" becomes two lines. Empty or null text leaves the content blank.
        if(!TextUtils.isEmpty(upgradeInfo.getWhatsNew())) {
            String [] items = upgradeInfo.getWhatsNew().split(";");
            for (int index = 0; index < items.length; index++) {
                whatsNew += items[index];
                if (index != items.length - 1) {
                    whatsNew += "\n";
                }
            }
        }
        content.setText(whatsNew);
        close.setOnClickListener(new CloseClickListener(this));
        ok.setOnClickListener(new OkClickListener(this));
        // commit() writes the flag synchronously before onCreate returns.
        AppPrefs.getInstance().getPrefs().edit().putBoolean("is_show_update_dialog", false).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Logger exceptions are printed and swallowed so they do not interrupt the lifecycle.
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

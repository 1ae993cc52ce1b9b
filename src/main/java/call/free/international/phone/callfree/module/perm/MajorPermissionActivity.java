/*
 * Sets up the major-permission screen, which lists the permissions the app still needs as rows:
 * phone state, contacts, microphone and drawing over other apps. Each row whose permission is
 * already held is hidden, so only the missing ones stay on screen. If PermissionUtils reports
 * nothing missing, the screen closes at once with RESULT_OK. Otherwise the start button hands over
 * to StartClickListener, which asks for the permissions and closes the screen.
 */
package call.free.international.phone.callfree.module.perm;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import call.free.international.phone.call.R;

import call.free.international.phone.callfree.module.internal.PermissionActivity;

import constants.PermissionConstants;
import permission.PermissionUtils;

public class MajorPermissionActivity extends PermissionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_major_perm_activity);
        View phoneLayout = findViewById(R.id.phone_layout);
        View microphoneLayout = findViewById(R.id.microphone_layout);
        View contactLayout = findViewById(R.id.contact_layout);

        // The phone and contacts rows each stay visible until every permission in their group,
        // with its app op, is granted.
        if (PermissionUtils.hasPermissionsAndAppOps(this, PermissionConstants.PHONE_STATE_PERMISSIONS)) {
            phoneLayout.setVisibility(View.GONE);
        }
        if (PermissionUtils.hasPermissionsAndAppOps(this, PermissionConstants.CONTACTS_PERMISSIONS)) {
            contactLayout.setVisibility(View.GONE);
        }
        if (PermissionUtils.hasPermissionsAndAppOps(this, new String[]{Manifest.permission.RECORD_AUDIO})) {
            microphoneLayout.setVisibility(View.GONE);
        }
        TextView titleTV = (TextView) findViewById(R.id.perm_title_tv);
        titleTV.setText(getResources().getString(R.string.permission_title));
        View floatLayout = findViewById(R.id.float_layout);
        // Before API 23 apps do not ask for the overlay permission at runtime, so the row is
        // always hidden there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                floatLayout.setVisibility(View.GONE);
            }
        } else {
            floatLayout.setVisibility(View.GONE);
        }
        // This runs after the rows are set up, so a screen with nothing left to ask for finishes
        // before the user sees it.
        if (!PermissionUtils.isPermissionMissing(this)) {
            setResult(RESULT_OK);
            finish();
        }
        findViewById(R.id.get_start_tv).setOnClickListener(new StartClickListener(this));
    }
}

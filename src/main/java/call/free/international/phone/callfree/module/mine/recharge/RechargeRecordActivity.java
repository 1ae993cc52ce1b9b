/*
 * Sets up the back-arrow toolbar and, on a first launch only, places
 * RechargeRecordActivityFragment in the container.
 */
package call.free.international.phone.callfree.module.mine.recharge;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;

/**
 * The recharge history screen (Mine tab, "recharge" row): a toolbar over
 * RechargeRecordActivityFragment.
 */
public class RechargeRecordActivity extends PermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_record);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.recharge_record_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon only finishes the activity; nothing is returned to the
                // caller.
                finish();
            }
        });
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.recharge_record_container, new RechargeRecordActivityFragment())
                    .commit();
        }
    }
}

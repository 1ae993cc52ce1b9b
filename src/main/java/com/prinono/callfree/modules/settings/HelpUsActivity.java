/*
 * Shows the help-us screen: a toolbar with the help_us title, whose back arrow closes the
 * activity, above a HelpUsFragment placed in the content container.
 */
package com.prinono.callfree.modules.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import call.free.international.phone.call.R;

import com.prinono.callfree.modules.BaseActivity;

public class HelpUsActivity extends BaseActivity {
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_us_layout);

        toolbar = (Toolbar) findViewById(com.amazon.device.ads.R.id.toolbar);
        toolbar.setTitle(R.string.help_us);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A new fragment is created on every onCreate, including after recreation. replace keeps
        // only one fragment in the container.
        HelpUsFragment fragment = new HelpUsFragment();
        getFragmentManager()
        		.beginTransaction()
        		.replace(org.litepal.R.id.content, fragment)
        		.commit();
    }


}
